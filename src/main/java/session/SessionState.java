/*
 * A process-wide singleton for session state. The restricted check reads the account's
 * authorization on every call, and a separate flag records whether the main screen is open.
 */
package session;

import account.AccountManager;

/**
 * The state of the user's session on the main screen.
 */
public class SessionState {
    private static SessionState instance;

    private boolean mainScreenOpened;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * A session without an authorized client is restricted.
     */
    public boolean isRestricted() {
        // Not cached, so it reflects a login or logout immediately.
        return !AccountManager.getInstance().isAuthorized();
    }

    public void setMainScreenOpened(boolean opened) {
        this.mainScreenOpened = opened;
    }
}

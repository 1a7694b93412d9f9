/*
 * Answers whether the client's account is authorized by asking ProfileProvider on every call, so
 * no answer is kept here and it always follows the profile.
 */
package account;

import profile.ProfileProvider;

/**
 * The client's account as the main screen sees it.
 */
public class AccountManager {
    private static AccountManager instance;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Authorized when the client's profile is.
     */
    public boolean isAuthorized() {
        return ProfileProvider.getInstance().isAuthorized();
    }
}

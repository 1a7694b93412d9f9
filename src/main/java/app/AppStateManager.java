/*
 * Remembers the last application context that asked and compares by identity, so the first call
 * for an application object returns false and later calls return true.
 */
package app;

import android.content.Context;

/**
 * Tracks the one-time initialization of the running application: the first check for an
 * application answers false (and counts as the start of its initialization), every later check
 * answers true.
 */
public class AppStateManager {
    private static AppStateManager instance;

    /** The application whose initialization has run. */
    private Context initializedApp;

    public static synchronized AppStateManager getInstance() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public synchronized boolean isInitialized(Context context) {
        // Every context of one process maps to the same application object, so activities and
        // services share the answer.
        Context app = context.getApplicationContext();
        if (app == initializedApp) {
            return true;
        }
        initializedApp = app;
        return false;
    }
}

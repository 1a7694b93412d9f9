/*
 * Singleton deciding whether to show the tutorial, backed by a private preferences file named
 * "tutorial". init must run before shouldShowTutorial. That method reads the shown flag and, when
 * it is unset, sets it and returns true, so every later call returns false.
 */
package tutorial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tutorial is shown once per installation: the first answer is yes, and that it was shown is
 * kept in SharedPreferences.
 */
public class TutorialSettings {
    private static final String PREFS = "tutorial";
    private static final String KEY_SHOWN = "tutorial_shown";
    private static Context appContext;
    private static TutorialSettings instance;

    public static synchronized TutorialSettings getInstance() {
        if (instance == null) {
            instance = new TutorialSettings();
        }
        return instance;
    }

    /**
     * Keeps the application context for the preferences; called by the base activity's onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True the first time it is asked on this installation; the tutorial then counts as shown.
     */
    public synchronized boolean shouldShowTutorial() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false)) {
            return false;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate second call already sees the flag; the method lock keeps two threads from
        // both getting true.
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();
        return true;
    }
}

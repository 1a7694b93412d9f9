/*
 * Singleton comparing the guides version this build ships with the version last marked shown in
 * the private "guides" preferences, where an unset value counts as 0. init must run before any
 * preference access. hasNewGuides is true while the stored version is below GUIDES_VERSION.
 * onGuidesShown stores the current version, so raising GUIDES_VERSION makes the guides new again.
 */
package yd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's guides (how-to screens). New guides are those of a version the user has not been
 * shown yet; the shown version outlives the app, so it is kept in SharedPreferences.
 */
public class GuidesProvider {
    /** The version of the guides this build ships. */
    static final int GUIDES_VERSION = 1;
    private static final String PREFS = "guides";
    private static final String KEY_SHOWN_VERSION = "shown_version";
    private static Context appContext;
    private static GuidesProvider instance;

    public static synchronized GuidesProvider getInstance() {
        if (instance == null) {
            instance = new GuidesProvider();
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
     * Guides exist only when this build ships some.
     */
    public boolean isEnabled() {
        return GUIDES_VERSION > 0;
    }

    public boolean hasNewGuides() {
        // E.g. nothing stored gives 0 < 1, true; after onGuidesShown stores 1 it gives 1 < 1,
        // false.
        return prefs().getInt(KEY_SHOWN_VERSION, 0) < GUIDES_VERSION;
    }

    /**
     * Records that the current guides were shown (see {@code StateHolder.markGuidesShown()}).
     */
    public void onGuidesShown() {
        prefs().edit().putInt(KEY_SHOWN_VERSION, GUIDES_VERSION).apply();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

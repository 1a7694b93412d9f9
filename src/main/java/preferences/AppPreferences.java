/*
 * Reads and edits one private SharedPreferences file through the context saved by init, so init
 * must run before any preference is read. The referral link is stored as a string and wrapped in a
 * new ReferralLink on each read.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import account.AccountManager;
import links.ReferralLink;

/**
 * The app's preferences kept across launches (SharedPreferences): the referral link the app was
 * installed from and whether public sharing of referral links is off.
 */
public class AppPreferences {
    private static final String PREFS = "app_preferences";
    private static final String KEY_REFERRAL_LINK = "referral_link";
    private static final String KEY_REFERRAL_SHARING_DISABLED = "referral_sharing_disabled";
    /**
     * Kept as the application context rather than an activity, so the static field does not hold
     * an activity alive.
     */
    private static Context appContext;
    private static AppPreferences instance;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Keeps the application context for the preferences; called by the base activity's onCreate.
     */
    public static void init(Context context) {
        // Until this runs, appContext is null and prefs() throws NullPointerException.
        appContext = context.getApplicationContext();
    }

    public boolean isClientAuthorized() {
        return AccountManager.getInstance().isAuthorized();
    }

    /**
     * The referral link stored at install, null when there is none (or its code was applied).
     */
    public ReferralLink getReferralLink() {
        String link = prefs().getString(KEY_REFERRAL_LINK, null);
        return link == null ? null : new ReferralLink(link);
    }

    public boolean isReferralSharingDisabled() {
        // False when the key was never written.
        return prefs().getBoolean(KEY_REFERRAL_SHARING_DISABLED, false);
    }

    /**
     * The referral link's code was applied: the link is used up.
     */
    public void markPromoCodeApplied() {
        // apply writes to disk asynchronously, but later reads see the removal at once, so
        // getReferralLink returns null.
        prefs().edit().remove(KEY_REFERRAL_LINK).apply();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

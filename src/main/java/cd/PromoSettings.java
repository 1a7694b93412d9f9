/*
 * Keeps one promo code and its sending state in private SharedPreferences. setPromoCode stores a
 * code and raises the requested flag; markCodeSending copies the code to the pending key and
 * lowers the flag; clearPromoCode drops both codes. init must run first, because every read and
 * write goes through the stored application context. Writes use apply, so the next read sees them
 * at once while the disk write happens later.
 */
package cd;

import android.content.Context;
import android.content.SharedPreferences;

import account.AccountManager;

/**
 * The promo code the user asked to apply. The code outlives the app (it may come from a link
 * before the user signs in), so it is kept in SharedPreferences.
 */
public class PromoSettings {
    private static final String PREFS = "promo_settings";
    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_PENDING_CODE = "pending_code";
    private static final String KEY_REQUESTED = "code_requested";
    private static Context appContext;
    private static PromoSettings instance;

    public static synchronized PromoSettings getInstance() {
        if (instance == null) {
            instance = new PromoSettings();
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
     * Codes can be applied only to an authorized client's account.
     */
    public boolean isEnabled() {
        // Depends only on authorization, not on whether a code is stored.
        return AccountManager.getInstance().isAuthorized();
    }

    public String getPromoCode() {
        return prefs().getString(KEY_PROMO_CODE, null);
    }

    /**
     * Stores a code and asks for it to be applied; a code still pending gives way to it.
     */
    public void setPromoCode(String code) {
        // Removing the pending code lets a newer code replace one already being sent, e.g. storing
        // B while A is pending leaves promo B, no pending code, and requested true.
        prefs().edit().putString(KEY_PROMO_CODE, code).remove(KEY_PENDING_CODE).putBoolean(KEY_REQUESTED, true).apply();
    }

    /**
     * The code that is being sent (set by {@link #markCodeSending()}).
     */
    public String getPendingCode() {
        return prefs().getString(KEY_PENDING_CODE, null);
    }

    public boolean isCodeRequested() {
        return prefs().getBoolean(KEY_REQUESTED, false);
    }

    /**
     * The stored code is on its way to the server: it becomes the pending code and the request is
     * answered.
     */
    public void markCodeSending() {
        // Reads the stored code and writes it as the pending code in one edit; when no code is
        // stored, null is written, which SharedPreferences treats as removing the key.
        prefs().edit().putString(KEY_PENDING_CODE, getPromoCode()).putBoolean(KEY_REQUESTED, false).apply();
    }

    public void clearPromoCode() {
        // Also lowers the requested flag, so a cleared code is not asked for again.
        prefs().edit().remove(KEY_PROMO_CODE).remove(KEY_PENDING_CODE).putBoolean(KEY_REQUESTED, false).apply();
    }

    private SharedPreferences prefs() {
        // Looked up on every call instead of being kept; the system returns the same cached
        // instance for a given name.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

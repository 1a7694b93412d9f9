/*
 * A singleton over a private SharedPreferences file. The static init must run before any
 * preference method, because prefs() dereferences appContext. It also decides whether payment must
 * be chosen again by reading PaymentManager and NewsRouter.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import news.NewsRouter;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import se.PaymentManager;

/**
 * Settings kept across launches (SharedPreferences): whether the main menu's hint is still to be
 * shown.
 */
public class SettingsStore {
    private static final String PREFS = "settings_store";
    private static final String KEY_HINT_PENDING = "hint_pending";
    private static Context appContext;
    private static SettingsStore instance;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Keeps the application context for the preferences; called by the base activity's onCreate.
     */
    public static void init(Context context) {
        // Keeping the application context rather than an activity means the stored context
        // outlives the activity that passed it in.
        appContext = context.getApplicationContext();
    }

    /**
     * The hint is pending until it has been shown once.
     */
    public boolean isHintPending() {
        // The default is true, so on a fresh install the hint counts as pending until
        // setHintPending(false) is stored.
        return prefs().getBoolean(KEY_HINT_PENDING, true);
    }

    public void setHintPending(boolean pending) {
        // apply() writes to disk asynchronously, but the in-memory value is visible to the next
        // read at once.
        prefs().edit().putBoolean(KEY_HINT_PENDING, pending).apply();
    }

    /**
     * The user must choose how to pay again when the chosen payment can't be used: a card without
     * its id, or Google Pay without its payment data.
     */
    public boolean isPaymentSelectionRequired() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // && binds tighter than ||: the result is (card chosen and no card id) or Google Pay still
        // needed.
        return options.useCard() && options.getCardId() == null || NewsRouter.getInstance().isGpayNeeded();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Reads the referral code from AppPreferences and activates it through PromoCodeProvider.
 * getStoredCode treats a missing or invalid link as no code. sendStoredCode returns at once: the
 * request runs on the io scheduler and, on success, marks the promo code applied in
 * AppPreferences.
 */
package referral;

import af.PromoCodeProvider;
import io.reactivex.schedulers.Schedulers;
import links.ReferralLink;
import preferences.AppPreferences;
import storage.DataStore;

/**
 * The referral code stored on this device (from the referral link the app was installed from),
 * and sending it to the client's account.
 */
public class ReferralManager {
    private static ReferralManager instance;

    public static synchronized ReferralManager getInstance() {
        if (instance == null) {
            instance = new ReferralManager();
        }
        return instance;
    }

    /**
     * The stored code, null when there is none.
     */
    public String getStoredCode() {
        ReferralLink link = AppPreferences.getInstance().getReferralLink();
        return link == null || !link.isValid() ? null : link.getCode();
    }

    /**
     * Sends the stored code to the server; once it is applied the link is used up. Failures are
     * logged and the code stays stored for the next try.
     */
    public void sendStoredCode() {
        String code = getStoredCode();
        // An empty code is skipped like a missing one, so no request goes out.
        if (code == null || code.isEmpty()) {
            return;
        }
        // The subscription is not kept, so callers can neither cancel nor await the request.
        PromoCodeProvider.getInstance().activateCode(code)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> AppPreferences.getInstance().markPromoCodeApplied(),
                        DataStore.getInstance()::logError);
    }
}

/*
 * Sends a promo or referral code to the company server with the auth token, and remembers three
 * codes: the one last sent, the one the server last applied, and the referral one. activateCode
 * records the sent code at once but talks to the server only when its Single is subscribed. The
 * applied codes change only after the server accepts the code.
 */
package af;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import server.CompanyServer;

/**
 * Promo and referral codes, applied by the company server to the client's bonus account.
 */
public class PromoCodeProvider {
    private static PromoCodeProvider instance;

    private volatile String enteredCode;
    private volatile String appliedCode;
    private volatile String referralCode;

    public static synchronized PromoCodeProvider getInstance() {
        if (instance == null) {
            instance = new PromoCodeProvider();
        }
        return instance;
    }

    /**
     * Sends the code; the server refuses a code it does not know (the Single fails with its
     * message). The answer's kind is "promo" or "referral".
     */
    public Single<CodeResponse> activateCode(String code) {
        // Stored when the Single is built, before any subscription, so it holds the code even if
        // the request never runs or fails.
        enteredCode = code;
        return Single.fromCallable(() -> {
            // Runs on subscription, on the subscriber's thread; an exception from the server call
            // fails the Single and leaves appliedCode and referralCode unchanged.
            CompanyServer.PromoCode applied = CompanyServer.getInstance().activateCode(AuthManager.requireToken(), code);
            appliedCode = applied.code;
            // Only a referral answer sets referralCode, so a later promo code leaves the referral
            // code and isReferralUsed as they were.
            if ("referral".equals(applied.kind)) {
                referralCode = applied.code;
            }
            return new CodeResponse(applied.kind);
        });
    }

    /**
     * The code last sent.
     */
    public String getEnteredCode() {
        return enteredCode;
    }

    /**
     * The code the server last applied.
     */
    public String getAppliedCode() {
        return appliedCode;
    }

    /**
     * The referral code the server applied.
     */
    public String getReferralCode() {
        return referralCode;
    }

    /**
     * True once any referral code has been applied in this process.
     */
    public boolean isReferralUsed() {
        return referralCode != null;
    }
}

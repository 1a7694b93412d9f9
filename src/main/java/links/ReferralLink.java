/*
 * Wraps a referral code in an immutable holder and judges whether it is usable.
 */
package links;

/**
 * A referral link the app was opened with, reduced to the referral code it carries.
 */
public class ReferralLink {
    private final String code;

    public ReferralLink(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * True when the link carries a code: not null and not blank.
     */
    public boolean isValid() {
        // Trimming first makes "  " invalid, while " abc " counts as a code.
        return code != null && !code.trim().isEmpty();
    }
}

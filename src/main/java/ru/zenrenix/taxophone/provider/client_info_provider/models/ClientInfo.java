/*
 * Immutable record of the client's account. The constructor copies its sixteen arguments into
 * final fields, and each getter returns one unchanged, with no checks or derived values. The flags
 * are not reconciled with each other, so a pair such as useBonusLeft without useBonus is kept as
 * given. Many neighbouring parameters share a type, so arguments passed in the wrong order still
 * compile.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * The client's account as the company server describes it: bonus balance, codes and what the
 * client may do.
 */
public class ClientInfo {
    /**
     * A primitive, so an id is always present; no value is rejected, 0 included.
     */
    private final long id;
    private final boolean uncreatedUser;
    /**
     * Amounts are doubles, kept exactly as received; any rounding in later arithmetic is up to the
     * caller.
     */
    private final double bonusValue;
    private final double bonusLeft;
    private final boolean useBonus;
    private final boolean useBonusLeft;
    private final boolean taxophoneCanViewBalance;
    private final boolean canRefillBalanceByBankCard;
    private final boolean familyAccountForSimpleUser;
    private final boolean familyAccountUseBonus;
    private final boolean canUsePromoCodes;
    private final boolean canUseReferralCodes;
    /**
     * Either code string may be null or empty, since nothing checks it.
     */
    private final String refCodeForSharing;
    private final String refCodeFromUsers;
    private final boolean refCodeFromUsersUsed;
    private final boolean useRouteTransport;

    /**
     * @param id                         the client's id on the company server
     * @param uncreatedUser              the client has not registered yet
     * @param bonusValue                 the client's bonus balance
     * @param bonusLeft                  the bonus the client may still spend
     * @param useBonus                   the client may pay with bonus
     * @param useBonusLeft               the spendable bonus (bonusLeft) limits the payment
     * @param taxophoneCanViewBalance    the app may show the balance
     * @param canRefillBalanceByBankCard the balance may be filled up with a bank card
     * @param familyAccountForSimpleUser the client is an ordinary member of a family account
     * @param familyAccountUseBonus      that family member may pay with the family's bonus
     * @param canUsePromoCodes           the client may activate promo codes
     * @param canUseReferralCodes        the client may activate referral codes
     * @param refCodeForSharing          the client's own code to give to others
     * @param refCodeFromUsers           the referral code the client took from another user
     * @param refCodeFromUsersUsed       the client already used a referral code of another user
     * @param useRouteTransport          the client may use route transport (buses)
     */
    public ClientInfo(long id, boolean uncreatedUser, double bonusValue, double bonusLeft, boolean useBonus,
                      boolean useBonusLeft, boolean taxophoneCanViewBalance, boolean canRefillBalanceByBankCard,
                      boolean familyAccountForSimpleUser, boolean familyAccountUseBonus, boolean canUsePromoCodes,
                      boolean canUseReferralCodes, String refCodeForSharing, String refCodeFromUsers,
                      boolean refCodeFromUsersUsed, boolean useRouteTransport) {
        this.id = id;
        this.uncreatedUser = uncreatedUser;
        this.bonusValue = bonusValue;
        this.bonusLeft = bonusLeft;
        this.useBonus = useBonus;
        this.useBonusLeft = useBonusLeft;
        this.taxophoneCanViewBalance = taxophoneCanViewBalance;
        this.canRefillBalanceByBankCard = canRefillBalanceByBankCard;
        this.familyAccountForSimpleUser = familyAccountForSimpleUser;
        this.familyAccountUseBonus = familyAccountUseBonus;
        this.canUsePromoCodes = canUsePromoCodes;
        this.canUseReferralCodes = canUseReferralCodes;
        this.refCodeForSharing = refCodeForSharing;
        this.refCodeFromUsers = refCodeFromUsers;
        this.refCodeFromUsersUsed = refCodeFromUsersUsed;
        this.useRouteTransport = useRouteTransport;
    }

    public long getId() {
        return id;
    }

    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    /**
     * The whole balance; it may differ from getBonusLeft, and nothing here relates the two.
     */
    public double getBonusValue() {
        return bonusValue;
    }

    public double getBonusLeft() {
        return bonusLeft;
    }

    public boolean useBonus() {
        return useBonus;
    }

    /**
     * Returns only the flag; the amount it refers to comes from getBonusLeft, and combining the
     * two is up to callers.
     */
    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    /**
     * Stored independently of familyAccountUseBonus; neither requires the other here.
     */
    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    /**
     * Independent of isCanUsePromoCodes; each permission is read on its own.
     */
    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    /**
     * Only the flag; getRefCodeFromUsers may still return a code whether this is true or false.
     */
    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    /**
     * Read alone; nothing here checks it against crew types marked as buses.
     */
    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }
}

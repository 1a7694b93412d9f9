/*
 * Holds mutable payment choices for the order being created: one method at a time plus separate
 * bonus settings. The three method setters overwrite each other, and only setUseCard leaves a card
 * id behind. The bonus flags and sum are independent of the method and of each other. OrderCreator
 * reads useBonus before the method and then pays with bonus whatever the method is.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * How the order being created is paid: cash, cashless (the client's account) or a bank card,
 * and how much of the client's bonus goes into it.
 * A new instance pays in cash without bonus.
 */
public class PaymentOptions {
    private enum Method {
        CASH,
        CASHLESS,
        CARD
    }

    private Method method = Method.CASH;
    private String cardId;
    private boolean useBonus;
    private boolean useBonusMax;
    private double bonusSum;

    public void setUseCash() {
        method = Method.CASH;
        // Clearing the card id keeps getCardId null whenever the method is not card.
        cardId = null;
    }

    public void setUseCashless() {
        method = Method.CASHLESS;
        cardId = null;
    }

    /**
     * Pays with the bank card of this id.
     */
    public void setUseCard(String cardId) {
        method = Method.CARD;
        // A null id is accepted, and the method still becomes card.
        this.cardId = cardId;
    }

    public boolean useCash() {
        return method == Method.CASH;
    }

    public boolean useCashless() {
        return method == Method.CASHLESS;
    }

    public boolean useCard() {
        return method == Method.CARD;
    }

    /**
     * The id of the card paid with, or null unless the card is the payment method.
     */
    public String getCardId() {
        return cardId;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public boolean useBonus() {
        return useBonus;
    }

    /**
     * Whether the largest bonus sum the order allows is used, whatever getBonusSum says.
     */
    public void setUseBonusMax(boolean useBonusMax) {
        this.useBonusMax = useBonusMax;
    }

    public boolean isUseBonusMax() {
        return useBonusMax;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }
}

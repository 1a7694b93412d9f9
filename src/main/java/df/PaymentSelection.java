/*
 * A lazily created singleton that stores the card id and the bonus sum last set from the payment
 * options. Both stay null until set, and each setter replaces the value.
 */
package df;

/**
 * The payment the user picked in the payment options: a card (its id) and a bonus sum.
 */
public class PaymentSelection {
    private static PaymentSelection instance;

    private String card;
    private Double bonus;

    public static synchronized PaymentSelection getInstance() {
        if (instance == null) {
            instance = new PaymentSelection();
        }
        return instance;
    }

    public void setCard(String cardId) {
        this.card = cardId;
    }

    public void setBonus(Double bonusSum) {
        this.bonus = bonusSum;
    }
}

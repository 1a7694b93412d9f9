/*
 * Holds, immutably, a snapshot of order parameters together with the step where ordering resumes.
 * The screen asks the step predicates, each of which compares the stored step with one enum
 * constant, and reads the getters to fill the order. Payment is read only through the three use
 * predicates, and bonus is a separate flag beside it. The lists and the date are kept by
 * reference, as the constructor received them.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * The parameters of an order that was started outside the main screen (a link, a shortcut, a
 * repeated order) and the step of ordering the main screen takes it up at. The token is the session
 * token the parameters were made in; a crew type id of 0 means no crew type.
 */
public class OrderParams {
    /**
     * The step of ordering the parameters stop at; COMPLETED when nothing is left to fill in.
     */
    public enum Step {
        ADDRESS,
        CREW,
        REQUIREMENTS,
        PRE_ORDER_TIME,
        PAYMENT,
        COMMENT,
        COMPLETED
    }

    /**
     * How the order is paid.
     */
    public enum Payment {
        CASH,
        CASHLESS,
        CARD
    }

    private final String token;
    /**
     * A null step makes every step predicate, isCompleted included, return false.
     */
    private final Step step;
    private final boolean handled;
    private final boolean retryAllowed;
    private final List<AddressBeforeCreating> addresses;
    /**
     * An int, so no crew type is 0 rather than null.
     */
    private final int crewTypeId;
    private final List<Integer> crewOptions;
    /**
     * Null means depart now; no separate now flag is kept.
     */
    private final Date departureTime;
    private final String comment;
    private final String phone;
    private final String flightNumber;
    /**
     * Payment has no getter; with a null payment none of useCash, useCashless or useCard is true.
     */
    private final Payment payment;
    private final String cardId;
    /**
     * Independent of payment: bonus can go with any of the three methods.
     */
    private final boolean useBonus;

    /**
     * @param token         the session token the parameters belong to
     * @param step          the step of ordering to take up
     * @param handled       the parameters were already applied to an order
     * @param retryAllowed  creating the order may be tried again after an error
     * @param addresses     the points of the order, the departure first
     * @param crewTypeId    the crew type's id, 0 for none
     * @param crewOptions   ids of the crew type's options (requirements) chosen
     * @param departureTime when to depart, null for now
     * @param comment       the comment for the driver
     * @param phone         the phone the driver calls
     * @param flightNumber  the flight to meet
     * @param payment       how the order is paid
     * @param cardId        the card paid with when payment is CARD
     * @param useBonus      bonus goes into the payment
     */
    public OrderParams(String token, Step step, boolean handled, boolean retryAllowed,
                       List<AddressBeforeCreating> addresses, int crewTypeId, List<Integer> crewOptions,
                       Date departureTime, String comment, String phone, String flightNumber, Payment payment,
                       String cardId, boolean useBonus) {
        // Fields take the arguments as given; the lists and the date are not copied, so later
        // changes the caller makes to them show through the getters.
        this.token = token;
        this.step = step;
        this.handled = handled;
        this.retryAllowed = retryAllowed;
        this.addresses = addresses;
        this.crewTypeId = crewTypeId;
        this.crewOptions = crewOptions;
        this.departureTime = departureTime;
        this.comment = comment;
        this.phone = phone;
        this.flightNumber = flightNumber;
        this.payment = payment;
        this.cardId = cardId;
        this.useBonus = useBonus;
    }

    public String getToken() {
        return token;
    }

    public boolean isHandled() {
        return handled;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    /**
     * For a non-null step, exactly one of the seven step predicates returns true.
     */
    public boolean isAddressStep() {
        return step == Step.ADDRESS;
    }

    public boolean isCrewStep() {
        return step == Step.CREW;
    }

    public boolean isRequirementsStep() {
        return step == Step.REQUIREMENTS;
    }

    public boolean isPreOrderTimeStep() {
        return step == Step.PRE_ORDER_TIME;
    }

    public boolean isPaymentStep() {
        return step == Step.PAYMENT;
    }

    public boolean isCommentStep() {
        return step == Step.COMMENT;
    }

    /**
     * COMPLETED is checked like any other step: a step of COMMENT gives isCommentStep true and
     * isCompleted false.
     */
    public boolean isCompleted() {
        return step == Step.COMPLETED;
    }

    /**
     * Departure first, then destinations: the same layout UncreatedOrder.setAddresses expects.
     */
    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public List<Integer> getCrewOptions() {
        return crewOptions;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public String getComment() {
        return comment;
    }

    public String getPhone() {
        return phone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public boolean useCash() {
        return payment == Payment.CASH;
    }

    public boolean useCashless() {
        return payment == Payment.CASHLESS;
    }

    public boolean useCard() {
        return payment == Payment.CARD;
    }

    /**
     * Returned whatever the payment is; the constructor does not clear it for cash or cashless.
     */
    public String getCardId() {
        return cardId;
    }

    public boolean useBonus() {
        return useBonus;
    }
}

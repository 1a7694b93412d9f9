/*
 * Immutable description of one orderable crew type. The constructor stores its eleven arguments in
 * final fields, and the getters return them unchanged. The kind flags are independent, so a type
 * may be marked as several kinds at once, and no field is checked.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * A kind of car (or bus, or delivery) a client can order, as the company server lists it.
 */
public class CrewType {
    /**
     * Boxed and possibly null; compare ids with equals, since == compares Integer objects.
     */
    private final Integer crewTypeId;
    /**
     * May be null or empty; stored as given.
     */
    private final String name;
    private final boolean hidden;
    private final boolean inSuperGroup;
    private final boolean busType;
    private final boolean deliveryType;
    private final boolean partnerType;
    private final boolean specialTransport;
    private final boolean canUseAuctionOrders;
    private final boolean useClientAgreement;
    private final String agreementOfferUrl;

    /**
     * @param crewTypeId          the crew type's id on the company server
     * @param name                the name shown to the client
     * @param hidden              not offered in the crew type list
     * @param inSuperGroup        shown inside a group of crew types
     * @param busType             route transport (a bus)
     * @param deliveryType        a delivery, not a ride
     * @param partnerType         served by a partner company
     * @param specialTransport    special transport (for example for people with disabilities)
     * @param canUseAuctionOrders the client may offer their own price
     * @param useClientAgreement  the client must accept the agreement offer before ordering
     * @param agreementOfferUrl   where the agreement offer is published, or null
     */
    public CrewType(Integer crewTypeId, String name, boolean hidden, boolean inSuperGroup, boolean busType,
                    boolean deliveryType, boolean partnerType, boolean specialTransport, boolean canUseAuctionOrders,
                    boolean useClientAgreement, String agreementOfferUrl) {
        this.crewTypeId = crewTypeId;
        this.name = name;
        this.hidden = hidden;
        this.inSuperGroup = inSuperGroup;
        this.busType = busType;
        this.deliveryType = deliveryType;
        this.partnerType = partnerType;
        this.specialTransport = specialTransport;
        this.canUseAuctionOrders = canUseAuctionOrders;
        this.useClientAgreement = useClientAgreement;
        this.agreementOfferUrl = agreementOfferUrl;
    }

    /**
     * Unboxing a null result into an int throws NullPointerException.
     */
    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInSuperGroup() {
        return inSuperGroup;
    }

    /**
     * Independent of the other kind flags; when several are true, callers decide which one counts.
     */
    public boolean isBusType() {
        return busType;
    }

    public boolean isDeliveryType() {
        return deliveryType;
    }

    public boolean isPartnerType() {
        return partnerType;
    }

    public boolean isSpecialTransport() {
        return specialTransport;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    /**
     * May be null even when isUseClientAgreement is true; nothing here checks the pair.
     */
    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }
}

/*
 * Pairs a server-assigned order id with the departure point, both fixed at construction;
 * ActiveOrder extends it with a completion flag.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * An order the company server has accepted, known by the id the server gave it.
 */
public class CreatedOrder {
    private final long orderId;
    /**
     * Held by reference, and AddressBeforeCreating has coordinate setters, so changes to that
     * object show here.
     */
    private final AddressBeforeCreating departureAddress;

    public CreatedOrder(long orderId, AddressBeforeCreating departureAddress) {
        this.orderId = orderId;
        this.departureAddress = departureAddress;
    }

    public long getOrderId() {
        return orderId;
    }

    public AddressBeforeCreating getDepartureAddress() {
        return departureAddress;
    }
}

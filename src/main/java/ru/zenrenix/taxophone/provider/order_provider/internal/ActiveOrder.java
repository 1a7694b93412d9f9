/*
 * Adds a completion flag, fixed at construction, to a created order; the order id and departure
 * address stay with the parent class.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * A created order the client follows, with whether it has come to its end (finished or cancelled).
 */
public class ActiveOrder extends CreatedOrder {
    /**
     * Set once by the constructor, so a change of state needs a new instance.
     */
    private final boolean completed;

    public ActiveOrder(long orderId, AddressBeforeCreating departureAddress, boolean completed) {
        super(orderId, departureAddress);
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}

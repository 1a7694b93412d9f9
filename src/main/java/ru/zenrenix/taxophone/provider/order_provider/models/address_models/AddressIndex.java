/*
 * Wraps a destination's zero-based position in an immutable value so it can be passed as one
 * object.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/**
 * The place of a destination among an order's destinations, counted from 0.
 */
public class AddressIndex {
    private final int index;

    public AddressIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

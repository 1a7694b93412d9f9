/*
 * Models one order point whose text is fixed and whose coordinates can be filled in or changed
 * later through the setters. Two predicates read the state: withCoordinates tests both coordinates
 * against 0, and isEmptyAddress builds on it to spot a point with nothing in it.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * A point of an order that is not created yet: the address text and its coordinates.
 * A latitude or longitude of 0 means the point has no coordinates yet.
 */
public class AddressBeforeCreating {
    private final String address;
    /**
     * Mutable, unlike the text; change a copy made with the copy constructor when the original is
     * shared.
     */
    private double latitude;
    private double longitude;

    public AddressBeforeCreating(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A copy of the address, to change without touching the original.
     */
    public AddressBeforeCreating(AddressBeforeCreating address) {
        this(address.address, address.latitude, address.longitude);
    }

    /**
     * The point of an address from the client's history.
     */
    public AddressBeforeCreating(HistoryAddress address) {
        this(address.getName(), address.getLatitude(), address.getLongitude());
    }

    /**
     * The address text, e.g. "12 Lenin Street".
     */
    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * True when both coordinates are set (neither is 0).
     */
    public boolean withCoordinates() {
        // (55.75, 37.62) gives true; (55.75, 0) gives false because one coordinate is 0.
        return latitude != 0 && longitude != 0;
    }

    /**
     * True when the address has neither a text nor coordinates.
     */
    public boolean isEmptyAddress() {
        // Whitespace-only text counts as no text: "  " at (0, 0) is empty, while "" at (55.75,
        // 37.62) is not.
        return (address == null || address.trim().isEmpty()) && !withCoordinates();
    }
}

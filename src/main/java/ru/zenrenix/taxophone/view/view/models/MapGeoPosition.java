/*
 * A mutable latitude and longitude pair that can be built from raw values, an address or an
 * Android Location. withCoordinates treats a zero in either field as not yet set.
 */
package ru.zenrenix.taxophone.view.view.models;

import android.location.Location;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * A point on the map. A latitude or longitude of 0 means the position has no coordinates yet;
 * the no-argument constructor makes such a position.
 */
public class MapGeoPosition {
    private double latitude;
    private double longitude;

    /**
     * Both fields keep Java's default of 0.0, so withCoordinates() returns false for this
     * instance.
     */
    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(AddressBeforeCreating address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public MapGeoPosition(Location location) {
        this(location.getLatitude(), location.getLongitude());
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
        // A single zero coordinate is enough to fail the check: (55.75, 0) gives false and (55.75,
        // 37.6) gives true.
        return latitude != 0 && longitude != 0;
    }
}

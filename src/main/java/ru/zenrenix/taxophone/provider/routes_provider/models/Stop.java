/*
 * Holds an immutable stop: its id, its name and a position given latitude first, then longitude,
 * all set by the constructor and read through getters.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A stop of route transport.
 */
public class Stop {
    private final long id;
    private final String name;
    private final double latitude;
    private final double longitude;

    public Stop(long id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

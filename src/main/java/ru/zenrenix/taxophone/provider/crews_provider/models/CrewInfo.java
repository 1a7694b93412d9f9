/*
 * Immutable snapshot of one free car. The constructor stores its id, crew type, description and
 * position, and the getters return them unchanged. The position is plain latitude and longitude
 * doubles with no range check, so values outside the usual degree ranges are kept as given.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

/**
 * A free car near the client, as the company server reports it. The crew group id is the id of
 * the crew type the car serves.
 */
public class CrewInfo {
    private final int crewId;
    private final int crewGroupId;
    private final String carDescription;
    private final double latitude;
    private final double longitude;

    public CrewInfo(int crewId, int crewGroupId, String carDescription, double latitude, double longitude) {
        this.crewId = crewId;
        this.crewGroupId = crewGroupId;
        this.carDescription = carDescription;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getCrewId() {
        return crewId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /**
     * Make, colour and number of the car, as the client sees them.
     */
    public String getCarDescription() {
        return carDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

/*
 * Holds an immutable road event: its id, its type id, a comment and a position. The type id refers
 * to a type the server lists; this class only stores it and does no lookup.
 */
package ru.zenrenix.taxophone.provider.road_events_provider.models;

/**
 * Something on the road that drivers and clients reported (an accident, road works …), of one of the
 * road event types the company server lists.
 */
public class RoadEvent {
    private final int id;
    private final int typeId;
    private final String comment;
    /**
     * Latitude and longitude follow the constructor's order, latitude first.
     */
    private final double latitude;
    private final double longitude;

    public RoadEvent(int id, int typeId, String comment, double latitude, double longitude) {
        this.id = id;
        this.typeId = typeId;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

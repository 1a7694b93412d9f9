/*
 * Answers map options through one lazily created instance. The map type is fixed, and the two
 * switches are computed on every call from the road event types and the network state.
 */
package maps;

import network.ConnectionChecker;
import roadeventtypes.RoadEventTypesManager;

/**
 * The map's settings: which map is drawn and what the map and its pin offer.
 */
public class MapSettings {
    private static MapSettings instance;

    /**
     * Final and set here, so getMapType returns the same constant for the instance's whole life.
     */
    private final MapType mapType = MapType.DOUBLE_GIS_VECTOR;

    public enum MapType {
        DOUBLE_GIS_VECTOR,
        YANDEX
    }

    public static synchronized MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    public MapType getMapType() {
        return mapType;
    }

    /**
     * A long press on the map reports a road event, so it is on while road events can be created.
     */
    public boolean isLongPressEnabled() {
        return RoadEventTypesManager.getInstance().isEnabled();
    }

    /**
     * The pin shows the crews' arrival time, which comes from the server, so only online; with
     * {@code allowConnecting} a network still connecting counts.
     */
    public boolean isTimeInPinEnabled(boolean allowConnecting) {
        // Same test as GeocodingManager.isAvailable, so the pin's time and geocoding go on and off
        // together.
        return ConnectionChecker.getInstance().isAvailable(allowConnecting);
    }
}

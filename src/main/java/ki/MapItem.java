/*
 * Pairs a marker id with its map position in an immutable object; subclasses fix the id to a
 * negative marker kind and add the id of what they show.
 */
package ki;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker on the main map. A positive id is the id of the crew the marker shows; the other
 * markers have these ids: -100 the departure, -101 the arrival, -103 an intermediate stop of the
 * order, -105 a road event (a RoadEventMapItem), -108 a route transport stop (a StopMapItem).
 */
public class MapItem {
    /**
     * Boxed, so the constructor also accepts null.
     */
    private final Integer id;
    private final LatLng position;

    public MapItem(Integer id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    public Integer getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }
}

/*
 * Specialises MapItem for road events, giving every such marker the same id so the event's own id
 * travels in a separate field.
 */
package ki;

import com.google.android.gms.maps.model.LatLng;

/**
 * The marker of a road event, which knows the event's id.
 */
public class RoadEventMapItem extends MapItem {
    private final long roadEventId;

    public RoadEventMapItem(long roadEventId, LatLng position) {
        super(-105, position);
        this.roadEventId = roadEventId;
    }

    public long getRoadEventId() {
        return roadEventId;
    }
}

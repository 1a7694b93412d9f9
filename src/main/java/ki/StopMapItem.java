/*
 * Specialises MapItem for stops: every stop marker carries the id -108, so the stop's own id is
 * kept in its own field.
 */
package ki;

import com.google.android.gms.maps.model.LatLng;

/**
 * The marker of a route transport stop, which knows the stop's id.
 */
public class StopMapItem extends MapItem {
    private final long stopId;

    public StopMapItem(long stopId, LatLng position) {
        super(-108, position);
        this.stopId = stopId;
    }

    public long getStopId() {
        return stopId;
    }
}

/*
 * Builds the main screen's map view, checking for a missing context before calling the MainMapView
 * constructor.
 */
package mapfactory;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;

/**
 * Makes the main screen's map.
 */
public class MapViewFactory {
    /**
     * A map reporting to the listener, or null when there is no context to make it in (the screen then
     * goes without a map).
     */
    public MainMapView create(Context context, MainMapView.Listener listener) {
        // The listener is not checked, so a null listener still yields a map.
        if (context == null) {
            return null;
        }
        return new MainMapView(context, listener);
    }
}

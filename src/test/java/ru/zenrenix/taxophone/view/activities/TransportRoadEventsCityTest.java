/*
 * Robolectric tests of the main screen's route transport failure, its map item clicks and its city
 * change prompt. setUp loads the profile and sets city 101 before launch, so every test starts in
 * a known city with the profile already there. Dialogs are found by their fragment tags and read
 * through their dialog's views, and shows searches a view tree for exact text without checking
 * visibility.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cities.CityProvider;
import io.reactivex.Maybe;
import io.reactivex.plugins.RxJavaPlugins;
import ki.DisplayingType;
import ki.MapItem;
import ki.RoadEventMapItem;
import ru.alneria.sdk.map.MapSurfaceView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import transport.RouteTransportManager;
import vtm.VtmProvider;

/** Jobs 11-13 of the main screen: route transport, road events and map items, city change. */
@RunWith(RobolectricTestRunner.class)
public class TransportRoadEventsCityTest {
    private final LatLng here = new LatLng(55.75, 37.61);
    private MainActivity activity;

    @Before
    public void setUp() {
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        // The profile an earlier screen loaded: the demo client uses route transport.
        vf.Session.init(RuntimeEnvironment.getApplication());
        profile.ProfileProvider.getInstance().loadProfile().blockingFirst();
        // Route transport stays off through the launch; routeTransportError turns it on itself
        // before its own request.
        RouteTransportManager.getInstance().setEnabled(false);
        CityProvider.getInstance().setCurrentCity(VtmProvider.getInstance().findCity(101));
        activity = MainScreen.launch().get();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void routeTransportError() {
        // The server fails: the first request of the load is an error.
        RouteTransportManager.getInstance().setEnabled(true);
        // The hook clears itself on its first call, so only the first Maybe assembled after this
        // point is replaced by the error, and every later one is built as usual.
        RxJavaPlugins.setOnMaybeAssembly(maybe -> {
            RxJavaPlugins.setOnMaybeAssembly(null);
            return Maybe.error(new java.io.IOException("offline"));
        });
        activity.onRouteTransportRequested();
        // The wait's result is not asserted here; the assertions after it report what was actually
        // shown.
        MainScreen.waitFor(() -> shows(activity.getWindow().getDecorView(), "Route transport could not be loaded"));
        // After the failure the wait overlay is hidden and no stops are kept.
        assertEquals(View.GONE, activity.findViewById(R.id.wait_progress_shadow).getVisibility());
        assertTrue(shows(activity.getWindow().getDecorView(), "Route transport could not be loaded"));
        assertTrue(RouteTransportManager.getInstance().getCurrentStops().isEmpty());
    }

    @Test
    public void roadEventMarkerShowsItsEvent() {
        // The marker kind is -105; the dialog is of the event the marker carries, not of the first one.
        activity.onMapItemClick(new RoadEventMapItem(902, here));
        MainScreen.idle();
        assertEquals("Lane closed until evening", text(dialog("ROAD_EVENT_VIEW_DIALOG_TAG"), R.id.order_aborted_msg));
    }

    @Test
    public void departureMarker() {
        // The clicked item moves the menu into departure picking.
        activity.onMapItemClick(new MapItem(-100, here));
        assertEquals(DisplayingType.SELECTING_DEPARTURE_ADDRESS, activity.mainMenu.getDisplayingType());
    }

    /** The map dragged into another city asks once to change to it; no keeps the city, yes switches. */
    @Test
    public void cityChangeAskedOnce() {
        // Dragging the map into another city brings the prompt, which must name that city.
        MainScreen.moveMap(activity, 55.7887, 49.1221);
        MainScreen.waitFor(() -> dialog("APP_DIALOG_TAG") != null);
        DialogFragment ask = dialog("APP_DIALOG_TAG");
        assertTrue(text(ask, R.id.order_aborted_msg).contains("Kazan"));
        // Answering no keeps city 101, and a second move to the same place asks nothing.
        ask.getDialog().findViewById(R.id.order_negative_btn).performClick();
        MainScreen.idle();
        MainScreen.moveMap(activity, 55.7887, 49.1221);
        assertNull(dialog("APP_DIALOG_TAG"));
        assertEquals(101, CityProvider.getInstance().getCurrentCity().getGeoObjectId());
        // A fresh launch moves home and back out again, and this time the prompt is answered yes,
        // which switches the current city to 201.
        activity = MainScreen.launch().get();
        MainScreen.moveMap(activity, 55.757, 37.613);
        MainScreen.moveMap(activity, 55.7887, 49.1221);
        MainScreen.waitFor(() -> dialog("APP_DIALOG_TAG") != null);
        dialog("APP_DIALOG_TAG").getDialog().findViewById(R.id.order_positive_btn).performClick();
        assertEquals(201, CityProvider.getInstance().getCurrentCity().getGeoObjectId());
    }
}

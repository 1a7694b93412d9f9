/*
 * Robolectric tests that drive MainActivity through its own views and read back the texts and
 * visibilities that result. setUp signs in and places the device before launching, so every test
 * opens the screen with a known session and position, and close destroys the activity afterwards.
 * The tap helper clicks and then runs MainScreen.idle, so work the click posts is done before the
 * next assertion. Map moves go through MainScreen.moveMap, and address texts that arrive later are
 * polled with MainScreen.waitFor, whose result is asserted.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ru.alneria.sdk.map.MapSurfaceView;
import ru.zenrenix.taxophone.R;

/** The main screen's controls reach their handlers: each job by the user's taps and drags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenControlsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() {
        // Sign-in and location come before the launch, so the activity is created with both
        // already in place.
        MainScreen.signIn();
        MainScreen.locateDevice(55.7601, 37.6186);
        controller = MainScreen.launch();
        a = controller.get();
    }

    @After
    public void close() {
        // The guard skips teardown when a test has already ended the activity, so a destroyed
        // controller is never driven again.
        if (!a.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Item 1: the arrival picked, edited and cleared by taps; departure and arrival land where put. */
    @Test
    public void addresses() {
        tap(R.id.main_menu_arrival);
        // Tapping the arrival changes the pin's head text; later in this test it reads "B" while
        // an existing arrival is edited and "A" once the arrival is cleared.
        assertEquals("•", text(R.id.pin_head));
        MainScreen.moveMap(a, 55.7766, 37.6553);
        assertTrue(MainScreen.waitFor(() -> text(R.id.main_menu_arrival).equals("Leningradsky station")));
        assertEquals("Teatralnaya sq., 1", text(R.id.main_menu_departure));
        // Back leaves arrival picking and brings back the bottom container, so the next map move
        // sets the departure while the arrival stays as it was.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_activity_bottom_container).getVisibility());
        MainScreen.moveMap(a, 55.757, 37.613);
        assertTrue(MainScreen.waitFor(() -> text(R.id.main_menu_departure).equals("Tverskaya st., 1")));
        assertEquals("Leningradsky station", text(R.id.main_menu_arrival));
        tap(R.id.main_menu_arrival);
        assertEquals("B", text(R.id.pin_head));
        MainScreen.moveMap(a, 55.7312, 37.6035);
        assertTrue(MainScreen.waitFor(() -> text(R.id.main_menu_arrival).equals("Gorky park, main gate")));
        a.onBackPressed();
        // Clearing the arrival restores the placeholder text and the departure pin head, and the
        // departure chosen earlier is kept.
        tap(R.id.main_menu_arrival_clear);
        assertEquals("Where to?", text(R.id.main_menu_arrival));
        assertEquals("A", text(R.id.pin_head));
        assertEquals("Tverskaya st., 1", text(R.id.main_menu_departure));
    }

    /** Item 2: the menu button opens the side menu; its "Order a taxi" shows the main screen's pin again. */
    @Test
    public void menus() {
        DrawerLayout drawer = a.findViewById(R.id.menu_drawer_layout);
        tap(R.id.main_activity_menu_button);
        assertTrue(MainScreen.waitFor(() -> {
            drawer.computeScroll(); // the opening animation's frames
            return drawer.isDrawerOpen(GravityCompat.START);
        }));
        View pin = a.findViewById(R.id.pre_screen_position_pin);
        // The pin is hidden by hand first, so seeing it visible at the end shows that the "Order a
        // taxi" item restored it.
        pin.setVisibility(View.GONE);
        tap(R.id.menu_item_main);
        drawer.closeDrawer(GravityCompat.START, false); // the closing animation's end
        MainScreen.idle();
        assertTrue(MainScreen.waitFor(() -> pin.getVisibility() == View.VISIBLE));
    }

    /** Item 3: New order drops the addresses and the crew type chosen, and goes back to the default ones. */
    @Test
    public void newOrder() {
        tap(R.id.main_menu_arrival);
        MainScreen.moveMap(a, 55.7766, 37.6553);
        assertTrue(MainScreen.waitFor(() -> text(R.id.main_menu_arrival).equals("Leningradsky station")));
        a.onBackPressed();
        ((ViewGroup) a.findViewById(R.id.crew_group_tabs)).getChildAt(1).performClick();
        // The second crew tab was picked just before, so the reset has both an address and a crew
        // type to drop; afterwards the first tab is selected again and the default crew type is
        // the selected one.
        tap(R.id.main_menu_reset);
        assertEquals("Where to?", text(R.id.main_menu_arrival));
        assertEquals("Economy", crewtypes.CrewTypesProvider.getInstance().getSelectedCrewType().getName());
        assertTrue(((ViewGroup) a.findViewById(R.id.crew_group_tabs)).getChildAt(0).isSelected());
        // The new order asks for its departure, which the map's move gives.
        MainScreen.moveMap(a, 55.757, 37.613);
        assertTrue(MainScreen.waitFor(() -> text(R.id.main_menu_departure).equals("Tverskaya st., 1")));
        assertEquals("A", text(R.id.pin_head));
    }

    /** A long press opens the road event report; its cancel closes the report, and the screen stays. */
    @Test
    public void roadEventReportByLongPress() {
        View layer = a.findViewById(R.id.main_activity_map_touchable_layer);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent at first, and the press stays held while waitFor polls, so the
        // dialog comes from a held press, not from a tap; the UP that follows reuses the same down
        // time t.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        assertTrue(MainScreen.waitFor(() -> roadEventDialog() != null));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 300, 0));
        roadEventDialog().getDialog().findViewById(R.id.road_event_cancel).performClick();
        MainScreen.idle();
        // After cancel the dialog's fragment is gone from the fragment manager, and the activity
        // not finishing shows that cancel closed only the report.
        assertNull(roadEventDialog());
        assertFalse(a.isFinishing());
    }

    /**
     * Looks the report up by its fragment tag; findFragmentByTag gives null when no report is
     * showing.
     */
    private DialogFragment roadEventDialog() {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        MainScreen.idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

/*
 * Checks the bus tab on a first start, where the client's profile arrives after the screen exists:
 * once the tab is tapped, the wait needs a selected route, the section titled with stops and the
 * wait overlay gone before the stop count is compared with four.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import transport.RouteTransportManager;

/** The bus tab's stops on the app's first start, when the client's profile loads after the screen is made. */
@RunWith(RobolectricTestRunner.class)
public class RouteTransportFirstStartTest {
    @Test
    public void busTabShowsTheStops() {
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        MainActivity activity = MainScreen.launch().get();
        activity.findViewById(R.id.crew_types_switch_bus).performClick();
        RouteTransportManager routes = RouteTransportManager.getInstance();
        TextView section = activity.findViewById(R.id.main_menu_section);
        // All three must hold in the same poll, so a route chosen while the overlay still shows
        // doesn't pass.
        assertTrue(MainScreen.waitFor(() -> routes.getSelectedRoute() != null && "Stops".contentEquals(section.getText())
                && activity.findViewById(R.id.wait_progress_shadow).getVisibility() == View.GONE));
        assertEquals(4, routes.getCurrentStops().size());
    }
}

/*
 * Robolectric tests of the crew-type tabs and switches, the crews on the map, and the crew-type
 * hint. The fixed 360x640 dp xhdpi configuration gives every run the same layout. Each test
 * launches the signed-in main screen at a fixed location and moves the main looper one second
 * ahead, so the first orders poll has already reset the menu. The selected type is read back from
 * CrewTypesProvider.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressesAndCrewTypesTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        activity = MainScreen.launch().get();
        // The first orders poll resets the menu a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String selectedType() {
        // The provider's selection is the result the tabs and switches change, so it is what the
        // tests compare.
        return CrewTypesProvider.getInstance().getSelectedCrewType().getName();
    }

    /**
     * Depth-first search by id that casts the match to TextView. It returns null if no view has
     * the id.
     */
    private TextView find(View view, int id) {
        if (view.getId() == id) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void crewTypeFromMenuAndSwitch() {
        ViewGroup tabs = activity.findViewById(R.id.crew_group_tabs);
        // Five tabs, with Economy selected at the start.
        assertEquals(5, tabs.getChildCount());
        assertEquals("Economy", selectedType());

        tabs.getChildAt(1).performClick();
        MainScreen.idle();
        assertEquals("Comfort", selectedType());
        // The tab is looked up again after idle, and the tapped tab must now be selected.
        assertTrue(((ViewGroup) activity.findViewById(R.id.crew_group_tabs)).getChildAt(1).isSelected());

        // Parallel arrays: pressing buttons[i] must select picked[i]. The auto switch brings the
        // selection back to Economy.
        String[] picked = {"Wheelchair van", "Shuttle bus", "Economy"};
        int[] buttons = {R.id.crew_types_switch_special, R.id.crew_types_switch_bus, R.id.crew_types_switch_auto};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            MainScreen.idle();
            assertEquals(picked[i], selectedType());
            assertTrue(activity.findViewById(buttons[i]).isSelected());
        }
    }

    /** The crews around load with the screen; a crew's marker opens its dialog. */
    @Test
    public void crewsOnMapAtStart() {
        ViewGroup container = activity.findViewById(R.id.main_activity_map_view_container);
        MainScreen.idle();
        ((MainMapView) container.getChildAt(0)).onMarkerTapped(1);
        MainScreen.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG"));
    }

    @Test
    public void hintOnlyForTypeNotChosenByUser() {
        ((ViewGroup) activity.findViewById(R.id.crew_group_tabs)).getChildAt(1).performClick();
        // After the user picks a tab, an update of the crew types shows no hint.
        activity.onCrewTypesUpdated();
        MainScreen.idle();
        View screen = activity.getWindow().getDecorView();
        assertNull(find(screen, com.google.android.material.R.id.snackbar_text));

        // A type set by code and not by the user, here type 1, shows its name, Economy, in a
        // snackbar.
        CrewTypesProvider.getInstance().setSelectedCrewType(CrewTypesProvider.getInstance().findCrewType(1));
        activity.onCrewTypesUpdated();
        MainScreen.idle();
        assertEquals("Economy", find(screen, com.google.android.material.R.id.snackbar_text).getText().toString());
    }
}

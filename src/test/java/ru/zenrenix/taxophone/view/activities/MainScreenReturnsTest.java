package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import crewtypes.CrewTypesProvider;
import news.NewsRouter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;

/** The main screen started cold from a shortcut, left and returned to, and its crews after special transport. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenReturnsTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() {
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** The first start of the app, from a saved address's shortcut: the address becomes the arrival. */
    @Test
    public void a_shortcutAddressOnColdStart() {
        // The address id travels as an extra, and the activity is built from this intent instead
        // of through MainScreen.launch, so it starts the way the shortcut starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("address_id", 72);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextView arrival = controller.get().findViewById(R.id.main_menu_arrival);
        // The saved address's choice starts: it waits for the confirm button.
        assertTrue(MainScreen.waitFor(() -> "Station".contentEquals(arrival.getText())
                && controller.get().findViewById(R.id.geocoding_finish).isShown()));
    }

    /** Each return to the screen leaves as many observers of the route and crew type changes as the one before. */
    @Test
    public void b_returnsKeepTheirSubscriptions() throws ReflectiveOperationException {
        controller = MainScreen.launch();
        Object positions = NewsRouter.getInstance().observeRoutePositions();
        Object pairs = CrewTypesProvider.getInstance().observeCrewTypePair();
        // Each entry packs both counts as route observers × 100 + crew type observers; with 2 and
        // 3 observers that gives 203. Equal first and third entries show that a return neither
        // adds observers nor leaves old ones behind.
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            controller.pause().stop().restart().start().resume();
            MainScreen.idle();
            counts[i] = observers(positions) * 100 + observers(pairs);
        }
        assertEquals(counts[0], counts[2]);
    }

    /** The subject's observers, read from its own array of them. */
    private static int observers(Object subject) throws ReflectiveOperationException {
        // Reads the subject's private subscribers field, an AtomicReference to an array; the
        // array's length is the number of observers at that moment, and the read depends on that
        // field's name and type.
        Field field = subject.getClass().getDeclaredField("subscribers");
        field.setAccessible(true);
        return ((Object[]) ((AtomicReference<?>) field.get(subject)).get()).length;
    }

    /** Special transport has no crews here; back to taxi, the taxi crews are on the map again. */
    @Test
    public void c_crewsBackAfterSpecialTransport() {
        controller = MainScreen.launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.crew_types_switch_special).performClick();
        MainScreen.idle();
        PinView pin = activity.findViewById(R.id.pre_screen_position_pin);
        MainScreen.moveMap(activity, 55.76, 37.62); // no pin in special transport
        // The pin hides once the move lands in special transport.
        assertTrue(MainScreen.waitFor(pin::isHidden));
        activity.findViewById(R.id.crew_types_switch_auto).performClick();
        // The map view is taken as the container's first child.
        MainMapView map = (MainMapView) ((ViewGroup) activity.findViewById(R.id.main_activity_map_view_container)).getChildAt(0);
        assertTrue(MainScreen.waitFor(() -> {
            // The marker tap is repeated on every poll, since the taxi crews may not be on the map
            // yet; the select-crew dialog appearing shows that a crew marker is back.
            map.onMarkerTapped(1);
            return activity.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG") != null;
        }));
    }
}

/*
 * Robolectric tests of the main screen's account, menu and navigation jobs. Each test starts
 * signed in as the demo client at a fixed location, with MainActivity launched through MainScreen.
 * The helpers read and clear the started-activity queue, walk the view tree for the menu view,
 * open drawer items without animation, and fake connectivity changes through the broadcast that
 * the screen listens to. Tests change state through the same shared preferences and singletons
 * that the screen reads, then restart the controller so the screen reads them again.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import dialogs.RequestErrorDialog;
import ki.MenuState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

@RunWith(RobolectricTestRunner.class)
public class AccountAndMenuTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The token and the location are set before launch, because launch runs onCreate through
        // onResume.
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        controller = MainScreen.launch();
        activity = controller.get();
    }

    /**
     * A card payment without e-mail shows the no-mail dialog; a registered client whose token the
     * server refused is sent to sign in again when the screen starts.
     */
    @Test
    public void authorizationAndEmail() {
        se.PaymentManager.getInstance().getPaymentOptions().setUseCard("card-1");
        // The menu view is found by type, because it is only reachable through the view tree.
        find(activity.getWindow().getDecorView(), MainMenuView.class).setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        activity.findViewById(R.id.main_menu_section).performClick(); // the card chosen, the section closed
        MainScreen.idle();
        // The no-mail dialog is the first fragment of the activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof RequestErrorDialog);
        se.PaymentManager.getInstance().getPaymentOptions().setUseCash();
        // Writes a refused token into the same store that MainScreen.signIn fills.
        activity.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", "revoked").commit();
        // Two restart cycles with idling run the token check before the started activity is read.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().start().resume();
            MainScreen.idle();
        }
        Intent auth = lastStarted();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("reauth", false));
    }

    /** The saved addresses of the city become shortcuts, most used first; signed out removes them. */
    @Test
    public void shortcuts() {
        // The expected order is Work before Station, the order of use.
        assertEquals("[Work, Station]", labels().toString());
        activity.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the session and restarting without resuming is enough to drop the shortcuts.
        controller.pause().stop().restart();
        assertEquals("[]", labels().toString());
    }

    /** The first start opens the tutorial; later starts open guides only when new ones exist. */
    @Test
    public void guidesAndTutorial() {
        // setUp's launch already started the tutorial: all guides, with new_only false.
        Intent tutorial = lastStarted();
        assertEquals(GuidesActivity.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(tutorial.getBooleanExtra("new_only", true));
        MainScreen.launch();
        // With the guides preferences kept, a second launch starts nothing.
        assertNull(lastStarted());
        activity.getSharedPreferences("guides", Context.MODE_PRIVATE).edit().clear().commit();
        MainScreen.launch();
        // With the guides record cleared, the next launch opens only new guides.
        assertTrue(lastStarted().getBooleanExtra("new_only", false));
    }

    /** Losing the network shows the offline bar, getting it back hides it. */
    @Test
    public void offlineView() {
        View offline = activity.findViewById(R.id.menu_offline_view);
        network(NetworkInfo.State.DISCONNECTED);
        // The offline bar follows the state given in the last broadcast.
        assertEquals(View.VISIBLE, offline.getVisibility());
        network(NetworkInfo.State.CONNECTED);
        assertEquals(View.GONE, offline.getVisibility());
    }

    /** Back closes the menu's section first, then the drawer, then leaves the screen. */
    @Test
    public void back() {
        MainMenuView menu = find(activity.getWindow().getDecorView(), MainMenuView.class);
        menu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        activity.onBackPressed();
        // The first back only closes the section, which section() reports as empty.
        assertEquals("", section());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer closed, the second back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** The links of the menus open their screens and pages. */
    @Test
    public void menuLinks() {
        drawerItem(R.id.menu_item_family);
        assertEquals(FamilyActivity.class.getName(), lastStarted().getComponent().getClassName());
        activity.onGisLinkClick();
        assertEquals("https://2gis.ru", lastStarted().getDataString());
        crewtypes.CrewTypesProvider types = crewtypes.CrewTypesProvider.getInstance();
        // The third crew type changes the agreement link to the delivery offer page.
        types.setSelectedCrewType(types.getCrewTypes().getCrewTypes().get(2));
        drawerItem(R.id.menu_item_agreement);
        assertEquals("https://example.org/delivery-offer", lastStarted().getDataString());
        drawerItem(R.id.menu_item_become_driver);
        assertEquals(activity.getString(R.string.main_menu_section_driver), section());
        // Registers a store that resolves the market intent, so the rate item has an app to start.
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        drawerItem(R.id.menu_item_rate_app);
        // The rate item starts the market page for this package.
        assertEquals(market.getData(), lastStarted().getData());
    }

    private Intent lastStarted() {
        // Reads the first queued start, then clears the queue, so each call sees only starts after
        // the previous call.
        Intent last = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return last;
    }

    private List<CharSequence> labels() {
        List<CharSequence> labels = new ArrayList<>();
        // Reads the labels of the dynamic shortcuts in the order the ShortcutManager returns them.
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            labels.add(info.getShortLabel());
        }
        return labels;
    }

    private void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes an available Wi-Fi network in the given state as the active network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The connectivity broadcast makes the screen re-read the network state, and idle runs the
        // UI update it posts.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainScreen.idle();
    }

    private void drawerItem(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.menu_drawer_layout);
        // The drawer opens and closes without animation, so no looper time is needed between the
        // steps.
        drawer.openDrawer(GravityCompat.START, false);
        activity.findViewById(id).performClick();
        drawer.closeDrawer(GravityCompat.START, false); // the closing animation's end
    }

    private String section() {
        TextView section = activity.findViewById(R.id.main_menu_section);
        // A hidden section reads as an empty string, so "closed" compares equal to "".
        return section.getVisibility() == View.VISIBLE ? section.getText().toString() : "";
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null if the tree
     * has none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check ends the loop at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Robolectric tests of MainActivity's handlers reached from its views: the route cost, order
 * errors by payment method, the payment section, and the current order together with the side
 * menu's history. The app's singletons outlive each test, so the @Before method clears the
 * router's order and the payment choice before signing in, and each test then calls launch with
 * its own device position. Views are found by their visible text across the activity window and
 * every fragment's view. Clicks first discard the intents of screens started earlier, and
 * assertStarted drains the intents that follow until the expected screen is among them. Lifecycle
 * restarts through the controller play the user leaving and coming back.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.Collections;

import bundles.BundlesManager;
import ki.DisplayingType;
import news.NewsRouter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ru.alneria.sdk.map.MapSurfaceView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import se.PaymentManager;
import server.CompanyServer;

/**
 * The main screen's handlers reached from its views: the cost, the order's errors, payment and orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenHandlersTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** The tests share the app's singletons: each starts with a new order paid in cash. */
    @Before
    public void newOrder() {
        // Both the router and its current order are cleared, so an order left by an earlier test
        // can't show up in this one.
        NewsRouter.getInstance().reset();
        NewsRouter.getInstance().clearCurrentOrder();
        // Cash with bonuses off is the starting payment; paymentSection checks that the payment
        // label reads cash before any tap.
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        PaymentManager.getInstance().setUseBonus(false);
        MainScreen.signIn();
    }

    @After
    public void close() {
        // a is set only by launch, so every test must call launch or this teardown has no activity
        // to check.
        if (!a.isDestroyed()) controller.pause().stop().destroy();
    }

    private void launch(double latitude, double longitude) {
        MainScreen.locateDevice(latitude, longitude);
        controller = MainScreen.launch();
        a = controller.get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A visible view of the screen or of its dialogs with this text. */
    private View find(String text) {
        // A dialog fragment draws in its own window, outside the activity's decor view, so each
        // fragment's view is searched as well, and the search stops at the first hit.
        View found = find(a.getWindow().getDecorView(), text);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (found == null && f.getView() != null) found = find(f.getView(), text);
        }
        return found;
    }

    private boolean shows(int text) {
        return MainScreen.waitFor(() -> find(a.getString(text)) != null);
    }

    private static View find(View view, String text) {
        // Only a shown TextView with exactly this text counts; isShown also needs every ancestor
        // visible, so text inside a hidden section is skipped. The walk is depth-first and returns
        // the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private void tap(int id) {
        click(a.findViewById(id));
    }

    /** Clicks the view; the screens started before are forgotten. */
    private void click(View view) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The queue of started intents was emptied just before, so assertStarted afterwards sees
        // only screens started by this click or by work that follows it.
        view.performClick();
        MainScreen.idle();
    }

    /** Taps the view with this text once it shows. */
    private void tapText(String text) {
        // The text is passed as the assertion message, so a failure names the label that never
        // appeared.
        assertTrue(text, MainScreen.waitFor(() -> find(text) != null));
        click(find(text));
    }

    /** Taps the order button once the screen lets it be tapped. */
    private void order() {
        // Waits for the create button to become enabled, so the order is placed only once the
        // screen allows it.
        assertTrue(MainScreen.waitFor(a.findViewById(R.id.main_menu_create)::isEnabled));
        tap(R.id.main_menu_create);
    }

    /** The screen was started since the last click; its intent. */
    private Intent assertStarted(Class<? extends Activity> screen) {
        // The one-element array lets the lambda keep the intent it drew. Intents of other screens
        // are drawn and dropped, so each call uses up the queue up to and including the match.
        Intent[] started = new Intent[1];
        assertTrue(screen.getName(), MainScreen.waitFor(() -> {
            while ((started[0] = shadowOf(a).getNextStartedActivity()) != null) {
                if (started[0].getComponent().getClassName().equals(screen.getName())) return true;
            }
            return false;
        }));
        return started[0];
    }

    private void awaitText(int id, String expected) {
        // The wait's own result is ignored; assertEquals afterwards reports the text actually
        // shown if it never matched.
        MainScreen.waitFor(() -> expected.equals(text(id)));
        assertEquals(expected, text(id));
    }

    /** Item 1: a route picked on the map shows its cost in the menu and on the pin; a crew type and a tap recalculate it. */
    @Test
    public void routeCost() {
        launch(55.7601, 37.6186);
        MainScreen.moveMap(a, 55.757, 37.613);
        // The first map move sets the departure; tapping the arrival then makes the next move set
        // the arrival, which the route cost needs.
        tap(R.id.main_menu_arrival);
        MainScreen.moveMap(a, 55.8890, 37.4450);
        assertEquals("Khimki, Leningradskaya st., 1", text(R.id.main_menu_arrival));
        // The expected amount is passed through cost_format, so the check matches the app's own
        // formatting of the cost.
        awaitText(R.id.main_menu_cost, a.getString(R.string.cost_format, 387.0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_menu_details).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main_menu_cost_progress).getVisibility());
        // The pin repeats the menu's cost, and it must be on screen, not only set.
        assertEquals(text(R.id.main_menu_cost), text(R.id.pin_cost));
        assertTrue(a.findViewById(R.id.pin_cost).isShown());
        ((ViewGroup) a.findViewById(R.id.crew_group_tabs)).getChildAt(1).performClick();
        // After the second crew tab is chosen, a tap on the cost asks for it again, and the amount
        // changes to that crew type's price.
        tap(R.id.main_menu_cost);
        awaitText(R.id.main_menu_cost, a.getString(R.string.cost_format, 581.0));
    }

    /**
     * Items 2 and 3: the family member pays with bonuses it has not: the funds dialog offers the order's cost,
     * filled up by an invoice. Google Pay stays unpaid: the order is refused with the create error.
     */
    @Test
    public void orderErrors() {
        // Both preferences are written before launch, so the screen starts with the family
        // member's session and a receipt address.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("token", "family-member-token").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("order_checks", Context.MODE_PRIVATE).edit()
                .putString("receipt_email", "member@example.org").commit();
        launch(55.7601, 37.6186);
        MainScreen.moveMap(a, 55.757, 37.613);
        assertTrue(MainScreen.waitFor(NewsRouter.getInstance()::hasCalculatedCost));
        // The cost read back from the router fills funds_dialog_fill_amount, which gives the exact
        // label of the button that pays the order's cost.
        double cost = NewsRouter.getInstance().getPreliminaryInfo().getCost();
        tap(R.id.main_menu_payment);
        tap(R.id.main_menu_payment_bonus);
        order();
        assertTrue(shows(R.string.funds_dialog_title));
        tapText(a.getString(R.string.funds_dialog_fill_amount, cost));
        assertTrue(shows(R.string.request_dialog_success_title));

        // Bonus is tapped again before Google Pay is picked, and the payment label then has to
        // name Google Pay.
        tap(R.id.main_menu_payment);
        tap(R.id.main_menu_payment_bonus);
        tap(R.id.main_menu_payment_gpay);
        assertEquals(a.getString(R.string.main_menu_payment_gpay), text(R.id.main_menu_payment));
        order();
        assertTrue(shows(R.string.available_crews_status_create_order_error_message));
        // The refusal leaves no active order on the server for that token and no Google Pay token
        // stored.
        assertTrue(CompanyServer.getInstance().activeOrders("family-member-token").isEmpty());
        assertNull(PaymentManager.getInstance().getGpayData().getgPayToken());
    }

    /** Item 3: the menu's payment section adds a card and fills up the account. */
    @Test
    public void paymentSection() {
        launch(55.7601, 37.6186);
        assertEquals(a.getString(R.string.main_menu_payment_cash), text(R.id.main_menu_payment));
        tap(R.id.main_menu_payment);
        assertTrue(shows(R.string.main_menu_section_payment));
        tap(R.id.main_menu_payment_add_card);
        assertStarted(AddCardActivity.class);
        // The click inside tap drops the intent the add-card tap started, so this check sees only
        // what the fill tap started.
        tap(R.id.main_menu_payment_fill);
        assertStarted(FundsFillingActivity.class);
    }

    /**
     * Item 4: an order made on the screen is offered again on coming back (open, then cancel); the orders
     * button opens the current orders; the side menu opens the history, and leaving it resets the menu; the
     * orders load once the client is known to be signed in.
     */
    @Test
    public void orders() {
        launch(55.7601, 37.6186);
        // The first order opens the current orders; each restart then returns to the screen, where
        // the order dialog offers that order, once opened and once cancelled.
        order();
        assertStarted(CurrentOrdersActivity.class);
        controller.pause().stop().restart().start().resume();
        tapText(a.getString(R.string.order_dialog_open));
        assertStarted(CurrentOrdersActivity.class);
        controller.pause().stop().restart().start().resume();
        tapText(a.getString(R.string.order_dialog_cancel));
        // Cancel drops the current order, which leaves its id at 0.
        assertEquals(0, NewsRouter.getInstance().getCurrentOrder().getOrderId());
        tap(R.id.orders_clickable);
        assertStarted(CurrentOrdersActivity.class);

        tap(R.id.main_menu_arrival);
        DrawerLayout drawer = a.findViewById(R.id.menu_drawer_layout);
        // Opening without animation lets the menu item be tapped at once; the closeDrawer call
        // supplies the end of the closing, after which the history is started.
        drawer.openDrawer(GravityCompat.START, false); // the user's swipe
        tap(R.id.menu_item_orders_history);
        drawer.closeDrawer(GravityCompat.START, false); // the closing animation's end
        Intent history = assertStarted(OrdersHistoryActivity.class);
        // While the history is open the menu stays in arrival picking, the state the arrival tap
        // set.
        assertEquals(DisplayingType.SELECTING_ARRIVAL_ADDRESS, a.mainMenu.getDisplayingType());
        // The history screen is built from the intent actually sent, then finished and destroyed,
        // so the main screen sees it close; its menu must then be back to nothing selected.
        ActivityController<OrdersHistoryActivity> screen = Robolectric.buildActivity(OrdersHistoryActivity.class, history).setup();
        screen.get().finish();
        screen.pause().stop().destroy();
        assertEquals(DisplayingType.NOTHING_SELECTED, a.mainMenu.getDisplayingType());

        // An order made on the server for the demo client, followed by a return to the screen,
        // must make the bundle active once the signed-in client's orders load.
        CompanyServer.getInstance().createOrder("demo-client-token", 5,
                Collections.singletonList(new double[] {55.757, 37.613}), CompanyServer.Payment.CASH);
        controller.pause().stop().restart().start().resume();
        assertTrue(MainScreen.waitFor(BundlesManager.getInstance()::isBundleActive));
    }
}

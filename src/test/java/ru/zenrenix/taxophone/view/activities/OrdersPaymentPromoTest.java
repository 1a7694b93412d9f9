/*
 * Robolectric tests of the main screen's orders button, bonus choice and promo code handling for
 * the demo client. setUp signs in and sets the location, and each test calls launch itself, so
 * server orders or settings can be put in place first. Promo codes are stored in PromoSettings and
 * then acted on through a full lifecycle restart, with restartAndWait polling until the result
 * shows. The lookup walks the decor view depth-first for a shown TextView with exactly the given
 * text.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;

import cd.PromoSettings;
import ki.DisplayingType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersPaymentPromoTest {
    private static final String TOKEN = "demo-client-token";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
    }

    private void launch() {
        controller = MainScreen.launch();
        main = controller.get();
    }

    private void assertStarted(Class<? extends Activity> screen) {
        // Reads only the next started intent, so the click just made must have started the first
        // screen since launch.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(int text) {
        return find(main.getWindow().getDecorView(), main.getString(text));
    }

    /** Two orders on the server: the orders button counts them and opens the current orders. */
    @Test
    public void ordersButton() {
        // Both orders go to the server before launch, so the count the screen reads at start
        // should be 2.
        for (int i = 0; i < 2; i++) {
            CompanyServer.getInstance().createOrder(TOKEN, 1,
                    Collections.singletonList(new double[] {55.757, 37.613}), CompanyServer.Payment.CASH);
        }
        launch();
        assertEquals("2", String.valueOf(((TextView) main.findViewById(R.id.orders_count)).getText()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.orders_button).getVisibility());
        main.findViewById(R.id.orders_clickable).performClick();
        assertStarted(CurrentOrdersActivity.class);
    }

    /** Bonuses locked for the demo client (all bonus left) open their choice. */
    @Test
    public void bonuses() {
        launch();
        // The switch is disabled for this client, yet the clickable area still opens the bonus
        // choice.
        assertFalse(main.findViewById(R.id.taxophone_checkbox_switch).isEnabled());
        main.findViewById(R.id.bonuses_clickable).performClick();
        assertEquals(DisplayingType.BONUS_SELECT, main.mainMenu.getDisplayingType());
    }

    /** The own sharing code is dropped, an unknown code refused, a known one applied with a snackbar to payment. */
    @Test
    public void promoCodes() throws Exception {
        launch();
        PromoSettings.getInstance().setPromoCode("rider1001");
        // The client's own sharing code is dropped, which leaves the stored code null after the
        // restart.
        restartAndWait(() -> PromoSettings.getInstance().getPromoCode() == null);
        PromoSettings.getInstance().setPromoCode("NOSUCHCODE");
        // The refusal is seen only in the log, as an entry under the DataStore tag whose throwable
        // carries the unknown-code message.
        restartAndWait(() -> ShadowLog.getLogsForTag("DataStore").stream()
                .anyMatch(log -> log.throwable != null && "unknown promo code".equals(log.throwable.getMessage())));
        // A refused code must also show no applied-success message.
        assertNull(find(R.string.code_applied_success_msg));
        PromoSettings.getInstance().setPromoCode("WELCOME100");
        restartAndWait(() -> find(R.string.code_applied_action_msg) != null);
        // Tapping the snackbar's action opens the payment section.
        find(R.string.code_applied_action_msg).performClick();
        assertNotNull(find(R.string.main_menu_section_payment));
    }

    private void restartAndWait(BooleanSupplier handled) {
        // A full pause-to-resume cycle, after which the condition must come true while waitFor
        // polls.
        controller.pause().stop().restart().start().resume();
        assertTrue(MainScreen.waitFor(handled));
    }
}

package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import alerts.AppDialog;
import crewtypes.CrewTypesProvider;
import news.NewsRouter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import se.PaymentManager;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class CostAndOrderTest {
    private static final AddressBeforeCreating TVERSKAYA = new AddressBeforeCreating("Tverskaya st., 1", 55.7570, 37.6130);
    private static final AddressBeforeCreating KHIMKI = new AddressBeforeCreating("Khimki", 55.8890, 37.4450);
    private static final AddressBeforeCreating STATION = new AddressBeforeCreating("Station", 55.7766, 37.6553);
    private MainActivity a;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("city", 0).edit()
                .putLong("city_id", 101).putBoolean("selected", true).commit();
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        cities.CityProvider.init(RuntimeEnvironment.getApplication());
        CrewTypesProvider.getInstance().loadCrewTypes().blockingGet();
        a = MainScreen.launch().get();
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        assertTrue(MainScreen.waitFor(() -> NewsRouter.getInstance().getDepartureAddress() != null));
    }

    @Test
    public void costShowsOnMenuAndPinAndRecalculates() {
        route(TVERSKAYA, KHIMKI);
        a.calculatePreliminaryCost();
        String cost = a.getString(R.string.cost_format, 388.0);
        awaitText(R.id.main_menu_cost, cost);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pin_cost).getVisibility());
        assertEquals(cost, text(a.findViewById(R.id.pin_cost)));
        route(TVERSKAYA, STATION);
        a.findViewById(R.id.main_menu_cost).performClick();
        String minimum = a.getString(R.string.cost_format, 199.0);
        awaitText(R.id.main_menu_cost, minimum);
    }

    @Test
    public void costErrorStopsSpinner() {
        route(new AddressBeforeCreating("Nowhere", 0, 0), new AddressBeforeCreating("Nor here", 0, 0));
        a.onOrderParamsChanged();
        View spinner = a.findViewById(R.id.main_menu_cost_progress);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        a.calculatePreliminaryCost();
        assertTrue(MainScreen.waitFor(() -> spinner.getVisibility() == View.GONE));
    }

    @Test
    public void createOrderOpensCurrentOrder() {
        route(TVERSKAYA, STATION);
        View create = a.findViewById(R.id.main_menu_create);
        a.onGeocodingFinished();
        assertTrue(MainScreen.waitFor(create::isEnabled));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // A failed check (a card payment without a receipt e-mail) creates no order; with cash it passes.
        PaymentManager.getInstance().getPaymentOptions().setUseCard("card-1");
        create.performClick();
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        create.performClick();
        Intent[] next = new Intent[1];
        assertTrue(MainScreen.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(CurrentOrdersActivity.class.getName(), next[0].getComponent().getClassName());
        List<CompanyServer.Order> orders = CompanyServer.getInstance().activeOrders("demo-client-token");
        assertEquals(1, orders.size());
        assertEquals(orders.get(0).id, NewsRouter.getInstance().getCurrentOrder().getOrderId());
    }

    @Test
    public void createErrorsShowTheirMessages() {
        MainActivity.callHandleCreateOrderError(a, new Exception("special transport unavailable"));
        MainActivity.callHandleCreateOrderError(a, new Exception("attr error ^^^A ramp is needed^^^"));
        MainActivity.callHandleCreateOrderError(a, new Exception("timeout"));
        MainScreen.idle();
        assertEquals(Arrays.asList(a.getString(R.string.sp_trans_unavailable_msg), "A ramp is needed"), dialogs());
        assertTrue(shown(a.getWindow().getDecorView(), a.getString(R.string.available_crews_status_create_order_error_message)));
    }

    @Test
    public void routeErrorOffersSuggestsAndRetryOnlyWhenAllowed() throws Exception {
        // The server stand-in never answers 135 (route changed), so the chain's error handler is called itself.
        Method handler = MainActivity.class.getDeclaredMethod("handleOrderCreateError", Throwable.class);
        handler.setAccessible(true);
        RouteInfo info = new RouteInfo(1L, 2L, Collections.singletonList(new RouteSuggest(7L, false)));
        handler.invoke(a, new OrderForCreatingResponse.RouteChangedException("m",
                new OrderForCreatingResponse.Data("Take route 7", 0, info)));
        handler.invoke(a, new OrderForCreatingResponse.RouteChangedException("No route"));
        NewsRouter.getInstance().handleUri(Uri.parse("taxophone://order?step=payment")).blockingGet();
        handler.invoke(a, new OrderForCreatingResponse.RouteChangedException("Route again"));
        NewsRouter.getInstance().clearOrderParams();
        MainScreen.idle();
        assertEquals(Arrays.asList("Take route 7", "No route", "Route again"), dialogs());
        List<Integer> retry = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDialog) retry.add(f.getView().findViewById(R.id.order_positive_btn).getVisibility());
        }
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE), retry);
    }

    private void route(AddressBeforeCreating from, AddressBeforeCreating to) {
        NewsRouter.getInstance().getUncreatedOrder().setAddresses(Arrays.asList(from, to));
    }

    private List<String> dialogs() {
        List<String> messages = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDialog) messages.add(text(f.getView().findViewById(R.id.order_aborted_msg)));
        }
        return messages;
    }

    private static boolean shown(View v, String text) {
        if (v instanceof TextView && text.equals(text(v))) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private void awaitText(int id, String expected) {
        MainScreen.waitFor(() -> text(a.findViewById(id)).equals(expected));
        assertEquals(expected, text(a.findViewById(id)));
    }

}

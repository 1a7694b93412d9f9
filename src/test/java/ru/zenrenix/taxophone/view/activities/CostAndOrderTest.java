package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import crewtypes.CrewTypesProvider;
import news.NewsRouter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import se.PaymentManager;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class CostAndOrderTest {
    private static final AddressBeforeCreating TVERSKAYA = new AddressBeforeCreating("Tverskaya st., 1", 55.7570, 37.6130);
    private static final AddressBeforeCreating STATION = new AddressBeforeCreating("Station", 55.7766, 37.6553);
    private MainActivity a;

    @Before
    public void setUp() {
        // The city is written before CityProvider.init so that init reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("city", 0).edit()
                .putLong("city_id", 101).putBoolean("selected", true).commit();
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        cities.CityProvider.init(RuntimeEnvironment.getApplication());
        // Blocks until the crew types load, so the screen has them from its first frame.
        CrewTypesProvider.getInstance().loadCrewTypes().blockingGet();
        a = MainScreen.launch().get();
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        assertTrue(MainScreen.waitFor(() -> NewsRouter.getInstance().getDepartureAddress() != null));
    }

    @Test
    public void createOrderOpensCurrentOrder() {
        route(TVERSKAYA, STATION);
        View create = a.findViewById(R.id.main_menu_create);
        // Calling onGeocodingFinished directly stands in for the geocoder finishing, so the create
        // button can become enabled.
        a.onGeocodingFinished();
        assertTrue(MainScreen.waitFor(create::isEnabled));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // A failed check (a card payment without a receipt e-mail) creates no order; with cash it passes.
        PaymentManager.getInstance().getPaymentOptions().setUseCard("card-1");
        create.performClick();
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        // Only this cash click creates the order that the next start belongs to.
        create.performClick();
        // The one-element array lets the lambda store the intent that it found.
        Intent[] next = new Intent[1];
        assertTrue(MainScreen.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(CurrentOrdersActivity.class.getName(), next[0].getComponent().getClassName());
        // Exactly one active order for the demo token, and it is the order the app now tracks as
        // current.
        List<CompanyServer.Order> orders = CompanyServer.getInstance().activeOrders("demo-client-token");
        assertEquals(1, orders.size());
        assertEquals(orders.get(0).id, NewsRouter.getInstance().getCurrentOrder().getOrderId());
    }

    private void route(AddressBeforeCreating from, AddressBeforeCreating to) {
        NewsRouter.getInstance().getUncreatedOrder().setAddresses(Arrays.asList(from, to));
    }
}

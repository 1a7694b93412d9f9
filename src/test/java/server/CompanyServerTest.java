/*
 * Checks the company server's pricing, order, cashless payment and promo-code rules against the
 * data file it loads. Each test builds routes from fixed coordinates and calls the server
 * directly. It then reads the server's state back through order, activeOrders and client. A
 * refusal arrives either as an OrderAnswer code or as a ServerException, and the tests compare
 * that code.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CompanyServerTest {
    private static final String CLIENT = "demo-client-token";
    private static final String FAMILY_MEMBER = "family-member-token";
    /** 0.1 degree of latitude, about 11.12 km. */
    private static final double[] CENTRE = {55.7558, 37.6173};
    private static final double[] NORTH = {55.8558, 37.6173};

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a server over freshly
     * parsed data and starts from the same balances and bonuses.
     */
    private final CompanyServer server = new CompanyServer(CompanyServer.load());

    private static List<double[]> route(double[]... points) {
        return Arrays.asList(points);
    }

    @Test
    public void costIsBoardingPlusDistanceTimesPricePerKmButNotBelowTheMinimum() {
        // Economy: boarding 99, 16 per km, minimum 199.
        CompanyServer.Cost cost = server.preliminaryCost(1, route(CENTRE, NORTH));
        assertEquals(11.12, cost.distanceKm, 0.01);
        // Tracing the tariff: 99 + 16 × 11.12 ≈ 276.9, which rounds to 277 and is above the
        // minimum of 199.
        assertEquals(Math.round(99 + 16 * cost.distanceKm), cost.cost);
        // The same way in two legs costs the same; no way at all costs the minimum.
        double[] half = {55.8058, 37.6173};
        // Both legs lie along one meridian, so their great-circle lengths add up to the whole
        // distance and the rounded cost stays 277.
        assertEquals(cost.cost, server.preliminaryCost(1, route(CENTRE, half, NORTH)).cost);
        // With a single point no leg is summed, so the distance is 0 and max(199, 99 + 0) gives
        // 199.
        assertEquals(199, server.preliminaryCost(1, route(CENTRE)).cost);
        // Comfort's tariff gives another cost for the same route.
        assertEquals(Math.round(149 + 24 * cost.distanceKm), server.preliminaryCost(2, route(CENTRE, NORTH)).cost);
    }

    @Test
    public void costOfAnUnknownCrewTypeIsRefused() {
        try {
            // The crew type is checked before the route, so 404 comes first. If nothing is thrown,
            // fail() throws an AssertionError, which the catch below lets through.
            server.preliminaryCost(99, route(CENTRE, NORTH));
            fail();
        } catch (CompanyServer.ServerException e) {
            assertEquals(404, e.code);
        }
    }

    @Test
    public void anOrderWaitsForACrewUntilAnotherOrderIsCancelled() {
        // Comfort has one crew in the city.
        CompanyServer.OrderAnswer first = server.createOrder(CLIENT, 2, route(CENTRE, NORTH), CompanyServer.Payment.CASH);
        // The first order takes the only free Comfort crew and marks it busy, so the second order
        // finds no crew and stays SEARCHING.
        CompanyServer.OrderAnswer second = server.createOrder(CLIENT, 2, route(CENTRE, NORTH), CompanyServer.Payment.CASH);
        assertEquals(CompanyServer.CODE_OK, first.code);
        assertEquals(CompanyServer.OrderState.ACCEPTED, server.order(first.order.id).state);
        assertEquals(CompanyServer.OrderState.SEARCHING, server.order(second.order.id).state);
        assertNull(server.order(second.order.id).crewId);

        // Cancelling frees the crew and hands it to the oldest SEARCHING order of the same type
        // and city.
        server.cancelOrder(CLIENT, first.order.id);

        assertEquals(CompanyServer.OrderState.CANCELLED, server.order(first.order.id).state);
        assertEquals(CompanyServer.OrderState.ACCEPTED, server.order(second.order.id).state);
        assertEquals(Long.valueOf(503), server.order(second.order.id).crewId);
        assertEquals(1, server.activeOrders(CLIENT).size());
        assertSame(server.order(second.order.id), server.activeOrders(CLIENT).get(0));
    }

    @Test
    public void cashlessOrderNeedsTheFundsAndGetsThemBackWhenCancelled() {
        // 500 on the account; a ride of about 111 km costs far more.
        double[] far = {56.7558, 37.6173};
        // About 111.2 km gives 99 + 16 × 111.2 ≈ 1878, which is over the 500. The answer returns
        // before the balance is touched.
        CompanyServer.OrderAnswer refused = server.createOrder(CLIENT, 1, route(CENTRE, far), CompanyServer.Payment.CASHLESS);
        assertEquals(CompanyServer.CODE_NO_FUNDS, refused.code);
        assertNull(refused.order);

        CompanyServer.OrderAnswer paid = server.createOrder(CLIENT, 1, route(CENTRE, NORTH), CompanyServer.Payment.CASHLESS);
        assertEquals(CompanyServer.CODE_OK, paid.code);
        // The 277 is taken from the balance when the order is created, leaving 223.
        assertEquals(500 - paid.order.cost, server.client(CLIENT).balance, 0.001);
        server.cancelOrder(CLIENT, paid.order.id);
        assertEquals(500, server.client(CLIENT).balance, 0.001);

        // A family member rides on the family account, which has nothing on it.
        assertEquals(CompanyServer.CODE_NO_FAMILY_FUNDS,
                server.createOrder(FAMILY_MEMBER, 1, route(new double[] {55.7963, 49.1088}), CompanyServer.Payment.CASHLESS).code);
    }

    /**
     * The city and crew-type check runs before any payment handling, so even a cash order from
     * CENTRE is answered with 112.
     */
    @Test
    public void anOrderForACrewTypeNotServedAtTheDepartureIsRejected() {
        // Partner cars run in Samara only.
        assertEquals(CompanyServer.CODE_REJECTED,
                server.createOrder(CLIENT, 6, route(CENTRE, NORTH), CompanyServer.Payment.CASH).code);
    }

    @Test
    public void promoCodesTheCompanyDoesNotKnowOrAlreadyAppliedAreRefused() {
        assertRefused(404, CLIENT, "NO-SUCH-CODE");

        double bonus = server.client(CLIENT).bonus;
        assertEquals("promo", server.activateCode(CLIENT, "welcome100").kind);
        assertEquals(bonus + 100, server.client(CLIENT).bonus, 0.001);
        // Matching ignores case and surrounding spaces, and the used set stores the data file's
        // spelling of the code. So this counts as the same code and gets 409.
        assertRefused(409, CLIENT, "WELCOME100");

        // This client may use neither promo nor referral codes.
        assertRefused(403, FAMILY_MEMBER, "FRIEND7");
        // FRIEND7 must be a known code, because an unknown one would be refused with 404 before
        // the permission check.
        assertRefused(403, FAMILY_MEMBER, "WELCOME100");
    }

    private void assertRefused(int code, String token, String promoCode) {
        try {
            server.activateCode(token, promoCode);
            fail();
        } catch (CompanyServer.ServerException e) {
            assertEquals(code, e.code);
        }
    }
}

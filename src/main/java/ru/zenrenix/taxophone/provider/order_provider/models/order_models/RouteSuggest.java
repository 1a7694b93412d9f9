/*
 * Holds an immutable pair of a route id and a direction flag, where false means the route's
 * forward way; RouteTransportSuggest uses the opposite sense with its forward flag.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * A route of route transport the company server suggests for an order, by the route's id.
 */
public class RouteSuggest {
    private final long routeId;
    private final boolean backWay;

    /**
     * @param backWay true when the trip rides the route's way back
     */
    public RouteSuggest(long routeId, boolean backWay) {
        this.routeId = routeId;
        this.backWay = backWay;
    }

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}

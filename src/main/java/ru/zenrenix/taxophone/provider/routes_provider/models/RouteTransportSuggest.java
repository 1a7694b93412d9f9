/*
 * Pairs a Route object with a direction flag where true is the route's own way; RouteSuggest
 * carries the same idea by route id, with the opposite flag backWay.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A route offered to the client for their trip, and the direction to ride it in.
 */
public class RouteTransportSuggest {
    private final Route route;
    private final boolean forward;

    /**
     * @param forward true to ride the route in its own direction, false to ride its way back
     */
    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}

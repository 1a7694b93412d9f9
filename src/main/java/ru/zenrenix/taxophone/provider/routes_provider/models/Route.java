/*
 * Holds a route's id and name as immutable values; RouteTransportSuggest wraps one together with a
 * direction.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A route of route transport (a bus line).
 */
public class Route {
    private final long id;
    private final String name;

    public Route(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

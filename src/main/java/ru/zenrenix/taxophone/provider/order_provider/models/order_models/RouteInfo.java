/*
 * Bundles the boarding and alighting stop ids with the suggested routes, all stored and returned
 * unchanged; OrderForCreatingResponse.Data carries one of these.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.List;

/**
 * How an order's trip can be made with route transport: the routes to take and the stops to get on
 * and off at. A stop id of null or 0 means no stop.
 */
public class RouteInfo {
    private final Long sourceStopId;
    private final Long destStopId;
    /**
     * Kept as given and may be null or empty; each element names a route id and its direction.
     */
    private final List<RouteSuggest> routeSuggests;

    public RouteInfo(Long sourceStopId, Long destStopId, List<RouteSuggest> routeSuggests) {
        this.sourceStopId = sourceStopId;
        this.destStopId = destStopId;
        this.routeSuggests = routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }

    public Long getDestStopId() {
        return destStopId;
    }

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }
}

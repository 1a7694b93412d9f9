/*
 * Singleton holding route transport data in two stages: three Loader objects keep what the last
 * server requests returned, and applyLoadedData copies their lists into the current routes, stops
 * and lines that the map checks read. requestLines builds from whatever the route and stop loaders
 * hold, so lines loaded before them come out empty. finishLoading posts STATUS_LOADED to
 * RouteTransportEvents, and clear posts STATUS_IDLE. The enabled flag and the selected route drive
 * isRouteMode, isRouteShown and isStopsShown.
 */
package transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cities.CityProvider;
import io.reactivex.Maybe;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;

/**
 * Route transport (shuttle buses on fixed routes) of the current city: routes, stops and route
 * lines loaded from the company server, the route and stops the client picked. Loaded data waits
 * until {@link #applyLoadedData()} makes it current.
 */
public class RouteTransportManager {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;

    /**
     * One kind of route transport data, loaded from the server on {@link #load()}.
     */
    public static class Loader<T> {
        private final Callable<List<T>> request;
        private List<T> loaded = new ArrayList<>();

        Loader(Callable<List<T>> request) {
            this.request = request;
        }

        /**
         * Loads the data; it stays pending until applied.
         */
        public Maybe<List<T>> load() {
            // Maybe.fromCallable completes empty when the request returns null, and an exception
            // reaches the subscriber as an error; in both cases loaded keeps its previous list.
            return Maybe.fromCallable(request).doOnSuccess(list -> loaded = list);
        }

        List<T> getLoaded() {
            return loaded;
        }

        void clear() {
            // Replacing rather than clearing leaves any list already handed out by getLoaded
            // untouched.
            loaded = new ArrayList<>();
        }
    }

    private static RouteTransportManager instance;

    private final Loader<Route> transport = new Loader<>(this::requestRoutes);
    private final Loader<Stop> stops = new Loader<>(this::requestStops);
    private final Loader<List<Stop>> lines = new Loader<>(this::requestLines);

    private List<Route> routes = new ArrayList<>();
    private List<Stop> currentStops = new ArrayList<>();
    private List<List<Stop>> currentLines = new ArrayList<>();
    private List<String> attributes = new ArrayList<>();
    private List<String> groups = new ArrayList<>();
    private List<RouteTransportSuggest> routeSuggests = new ArrayList<>();
    private Route selectedRoute;
    private Stop selectedStop;
    private Stop sourceStop;
    private Stop destinationStop;
    private boolean enabled;

    public static synchronized RouteTransportManager getInstance() {
        if (instance == null) {
            instance = new RouteTransportManager();
        }
        return instance;
    }

    /**
     * 0 stands for no current city, and the server is then asked with id 0.
     */
    private long cityId() {
        CityInfo city = CityProvider.getInstance().getCurrentCity();
        return city != null ? city.getGeoObjectId() : 0;
    }

    /**
     * Refreshes groups and attributes, then asks the server for the city's routes and for the
     * vehicles on those route ids. It keeps only routes that at least one vehicle serves, named by
     * number and name joined by a space; e.g. route 7 numbered "12" named "Center" with a vehicle
     * becomes Route(7, "12 Center").
     */
    private List<Route> requestRoutes() {
        applyGroupsAndAttributes();
        List<Route> result = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (CompanyServer.RouteData route : CompanyServer.getInstance().routes(cityId())) {
            ids.add(route.id);
        }
        // Only the routes with transport running on them.
        List<Long> running = new ArrayList<>();
        for (CompanyServer.Vehicle vehicle : CompanyServer.getInstance().transport(ids)) {
            running.add(vehicle.routeId);
        }
        for (CompanyServer.RouteData route : CompanyServer.getInstance().routes(cityId())) {
            // running holds a route id once per vehicle, so it can repeat; contains only asks
            // whether the id appears at all.
            if (running.contains(route.id)) {
                result.add(new Route(route.id, route.number + " " + route.name));
            }
        }
        return result;
    }

    private List<Stop> requestStops() {
        List<Stop> result = new ArrayList<>();
        for (CompanyServer.StopData stop : CompanyServer.getInstance().stops(cityId())) {
            result.add(new Stop(stop.id, stop.name, stop.latitude, stop.longitude));
        }
        return result;
    }

    /**
     * Builds one line per pending route the server lists, mapping its stop ids in server order to
     * pending stops. Ids with no matching stop are skipped, so a line can be shorter than its id
     * list, or even empty.
     */
    private List<List<Stop>> requestLines() {
        List<List<Stop>> result = new ArrayList<>();
        List<Stop> known = stops.getLoaded();
        for (Route route : transport.getLoaded()) {
            for (CompanyServer.RouteData data : CompanyServer.getInstance().routes(cityId())) {
                if (data.id == route.getId()) {
                    List<Stop> line = new ArrayList<>();
                    for (Long stopId : data.stopIds) {
                        Stop stop = find(known, stopId);
                        if (stop != null) {
                            line.add(stop);
                        }
                    }
                    result.add(line);
                }
            }
        }
        return result;
    }

    public Loader<Route> getTransport() {
        return transport;
    }

    public Loader<Stop> getStops() {
        return stops;
    }

    public Loader<List<Stop>> getLines() {
        return lines;
    }

    /**
     * Every kind is loaded: the status turns to loaded.
     */
    public void finishLoading() {
        RouteTransportEvents.getInstance().post(STATUS_LOADED);
    }

    public int getLoadedStatus() {
        return STATUS_LOADED;
    }

    /**
     * Makes the loaded routes, stops and lines current, with the company's route groups and
     * attributes.
     */
    public synchronized void applyLoadedData() {
        // Copies decouple the current lists from the loaders, so a later load does not change what
        // the map shows until the next apply.
        routes = new ArrayList<>(transport.getLoaded());
        currentStops = new ArrayList<>(stops.getLoaded());
        currentLines = new ArrayList<>(lines.getLoaded());
        applyGroupsAndAttributes();
    }

    /**
     * The company's route groups and attributes, which the screen checks while loading.
     */
    private synchronized void applyGroupsAndAttributes() {
        // Both lists are rebuilt from scratch on each call, so names the server no longer lists
        // disappear.
        groups = new ArrayList<>();
        for (CompanyServer.RouteGroup group : CompanyServer.getInstance().routeGroups()) {
            groups.add(group.name);
        }
        attributes = new ArrayList<>();
        for (CompanyServer.RouteAttribute attribute : CompanyServer.getInstance().routeAttributes()) {
            attributes.add(attribute.name);
        }
    }

    /**
     * Drops the data and the client's choices; the status goes back to idle.
     */
    public synchronized void clear() {
        // The loaders are cleared too, because getRoute and getStop fall back to their lists.
        transport.clear();
        stops.clear();
        lines.clear();
        routes = new ArrayList<>();
        currentStops = new ArrayList<>();
        currentLines = new ArrayList<>();
        attributes = new ArrayList<>();
        groups = new ArrayList<>();
        routeSuggests = new ArrayList<>();
        selectedRoute = null;
        selectedStop = null;
        sourceStop = null;
        destinationStop = null;
        // Posted after every field is reset and while the lock is still held, so subscribers
        // reacting to idle find empty data.
        RouteTransportEvents.getInstance().post(STATUS_IDLE);
    }

    public List<String> getAttributes() {
        // Read-only view of the list held now; a later apply replaces the field, so a view taken
        // earlier keeps showing the old list.
        return Collections.unmodifiableList(attributes);
    }

    public List<String> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * A current or just loaded route with the id, or null.
     */
    public synchronized Route getRoute(long routeId) {
        // Current routes are searched before pending ones, so when both hold the same id the
        // applied route is returned.
        for (List<Route> list : Arrays.asList(routes, transport.getLoaded())) {
            for (Route route : list) {
                if (route.getId() == routeId) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * The stops made current, which the map shows.
     */
    public synchronized List<Stop> getCurrentStops() {
        // A copy, so callers can neither alter the current stops nor see them change while
        // iterating.
        return new ArrayList<>(currentStops);
    }

    public synchronized Stop getStop(Long stopId) {
        Stop stop = find(currentStops, stopId);
        // Same order as getRoute: current stops first, then the stop loader's pending list.
        return stop != null ? stop : find(stops.getLoaded(), stopId);
    }

    public Stop findStop(long stopId) {
        return getStop(stopId);
    }

    private static Stop find(List<Stop> list, Long stopId) {
        // A null id matches nothing and yields null.
        if (stopId != null) {
            for (Stop stop : list) {
                if (stop.getId() == stopId) {
                    return stop;
                }
            }
        }
        return null;
    }

    public void setRouteSuggests(List<RouteTransportSuggest> suggests) {
        // Copies the list, so later changes to the caller's list do not affect selectDefaultRoute;
        // a null argument throws.
        routeSuggests = new ArrayList<>(suggests);
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Route route) {
        selectedRoute = route;
    }

    /**
     * Selects the first suggested route, else the first route.
     */
    public synchronized void selectDefaultRoute() {
        // With neither suggestions nor routes the previous selection is kept; e.g. no suggestions
        // and routes [A, B] select A.
        if (!routeSuggests.isEmpty()) {
            selectedRoute = routeSuggests.get(0).getRoute();
        } else if (!routes.isEmpty()) {
            selectedRoute = routes.get(0);
        }
    }

    public void selectStop(Stop stop) {
        selectedStop = stop;
    }

    public void setSourceStop(Stop stop) {
        sourceStop = stop;
    }

    public void setDestinationStop(Stop stop) {
        destinationStop = stop;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Route transport is on and a route is selected: the order follows that route.
     */
    public boolean isRouteMode() {
        return enabled && selectedRoute != null;
    }

    /**
     * The selected route's line is on the map.
     */
    public synchronized boolean isRouteShown() {
        // True once route mode holds and any line has been applied.
        return isRouteMode() && !currentLines.isEmpty();
    }

    /**
     * The stops are on the map: route transport is on, stops are loaded and no route is selected.
     */
    public synchronized boolean isStopsShown() {
        // Stops and a route line are never both reported shown: selecting a route turns this false
        // even when stops are loaded.
        return enabled && selectedRoute == null && !currentStops.isEmpty();
    }
}

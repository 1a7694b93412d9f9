/*
 * Loads the current city's routes from CompanyServer and reports progress through
 * RouteTransportEvents; reset clears RouteTransportManager's earlier data. The Maybe does nothing
 * until subscribed and runs again for each subscriber.
 */
package routes;

import java.util.ArrayList;
import java.util.List;

import cities.CityProvider;
import io.reactivex.Maybe;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;
import transport.RouteTransportEvents;
import transport.RouteTransportManager;

/**
 * Starts a load of route transport: the routes of the current city.
 */
public class RouteTransportLoader {
    private static RouteTransportLoader instance;

    public static synchronized RouteTransportLoader getInstance() {
        if (instance == null) {
            instance = new RouteTransportLoader();
        }
        return instance;
    }

    /**
     * Drops what an earlier load left.
     */
    public void reset() {
        RouteTransportManager.getInstance().clear();
    }

    /**
     * The routes of the current city; the status turns to loading. Empty without a city.
     */
    public Maybe<List<Route>> observeRouteTransport() {
        return Maybe.fromCallable(() -> {
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            if (city == null) {
                // Returning null from Maybe.fromCallable completes without a value, so subscribers
                // get onComplete instead of a list.
                return null;
            }
            // Posted only once a city is known and before the server call; nothing here posts a
            // status after the load ends or fails.
            RouteTransportEvents.getInstance().post(RouteTransportManager.STATUS_LOADING);
            List<Route> routes = new ArrayList<>();
            for (CompanyServer.RouteData route : CompanyServer.getInstance().routes(city.getGeoObjectId())) {
                // For example, number 5 and name Airport give "5 Airport".
                routes.add(new Route(route.id, route.number + " " + route.name));
            }
            return routes;
        });
    }
}

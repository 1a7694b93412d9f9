/*
 * Keeps one pending route and one pending route info in a shared instance. Both start null, each
 * setter overwrites its own value without locking, and passing null clears it.
 */
package routes;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;

/**
 * A route transport route, and the server's route info, waiting to be applied to the order.
 */
public class RouteState {
    private static RouteState instance;

    private Route pendingRoute;
    private RouteInfo pendingRouteInfo;

    public static synchronized RouteState getInstance() {
        if (instance == null) {
            instance = new RouteState();
        }
        return instance;
    }

    public void setPendingRoute(Route route) {
        pendingRoute = route;
    }

    public void setPendingRouteInfo(RouteInfo routeInfo) {
        pendingRouteInfo = routeInfo;
    }
}

/*
 * Keeps the client's known order ids and the last loaded orders, and refreshes them from
 * CompanyServer through Singles that do nothing until subscribed. reloadOrders replaces ids and
 * orders together, loadOrders updates single orders, and addOrderId only appends an id.
 * hasActiveOrders answers from the stored orders alone. Both collections change only under this
 * object's lock, while the server calls run outside it.
 */
package qf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bundles.BundlesManager;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import server.CompanyServer;

/**
 * The client's orders, as the company server keeps them, found by their ids.
 */
public class OrdersProvider {
    private static OrdersProvider instance;

    /**
     * Ids in first-added order without duplicates; reloadOrders replaces the whole list.
     */
    private final List<Long> orderIds = new ArrayList<>();
    /**
     * Last loaded order per id, iterated in insertion order.
     */
    private final Map<Long, ActiveOrder> orders = new LinkedHashMap<>();

    public static synchronized OrdersProvider getInstance() {
        if (instance == null) {
            instance = new OrdersProvider();
        }
        return instance;
    }

    /**
     * Remembers the id of an order the client created.
     */
    public synchronized void addOrderId(long orderId) {
        // A linear scan; an id already known is ignored, so repeated calls keep one entry.
        if (!orderIds.contains(orderId)) {
            orderIds.add(orderId);
        }
    }

    public synchronized List<Long> getOrderIds() {
        // A copy, so callers can iterate it without the lock and cannot change the stored list.
        return new ArrayList<>(orderIds);
    }

    /**
     * Whether a loaded order has not come to its end yet.
     */
    public synchronized boolean hasActiveOrders() {
        // Only loaded orders count, so this is false until a load has stored one.
        for (ActiveOrder order : orders.values()) {
            if (!order.isCompleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client's special transport orders travel as one bundle, known by its oldest order's id
     * (0 when there is none); BundlesManager learns it.
     */
    public Single<CreateOrderBundleResponse> loadOrderBundle() {
        return Single.fromCallable(() -> {
            CompanyServer server = CompanyServer.getInstance();
            long bundleId = 0;
            // The first listed order whose crew type kind is special wins; otherwise bundleId
            // stays 0. Without a token, requireToken throws before activeOrders runs.
            for (CompanyServer.Order order : server.activeOrders(AuthManager.requireToken())) {
                if ("special".equals(server.crewType(order.crewTypeId).kind)) {
                    bundleId = order.id;
                    break;
                }
            }
            // BundlesManager is told the id even when it is 0; orderIds and orders stay as they
            // were.
            BundlesManager.getInstance().setActiveBundle(bundleId);
            return new CreateOrderBundleResponse(bundleId);
        });
    }

    /**
     * Asks the server for the client's current orders, by id; their ids replace the known ones.
     */
    public Single<Map<Long, ActiveOrder>> reloadOrders() {
        return Single.fromCallable(() -> {
            Map<Long, ActiveOrder> loaded = new LinkedHashMap<>();
            for (CompanyServer.Order order : CompanyServer.getInstance().activeOrders(AuthManager.requireToken())) {
                loaded.put(order.id, toActiveOrder(order));
            }
            // The swap happens under the lock so readers never see half-replaced collections; a
            // failure earlier leaves both unchanged.
            synchronized (this) {
                orderIds.clear();
                orderIds.addAll(loaded.keySet());
                orders.clear();
                orders.putAll(loaded);
            }
            return loaded;
        });
    }

    /**
     * The orders with the ids, each in its current state; ids the server does not know are left
     * out.
     */
    public Single<List<ActiveOrder>> loadOrders(List<Long> ids) {
        return Single.fromCallable(() -> {
            List<ActiveOrder> loaded = new ArrayList<>();
            for (Long id : ids) {
                CompanyServer.Order order = CompanyServer.getInstance().order(id);
                if (order != null) {
                    ActiveOrder activeOrder = toActiveOrder(order);
                    loaded.add(activeOrder);
                    // Orders are stored one by one, so a failure on a later id keeps the earlier
                    // ones; orderIds is not updated here.
                    synchronized (this) {
                        orders.put(id, activeOrder);
                    }
                }
            }
            return loaded;
        });
    }

    private static ActiveOrder toActiveOrder(CompanyServer.Order order) {
        // The first point is the departure, so an order without points throws and fails the load.
        // A null geocode result gives a null name, and the last flag is true only for CANCELLED
        // orders.
        double[] departure = order.points.get(0);
        CompanyServer.Address address = CompanyServer.getInstance().geocode(departure[0], departure[1]);
        return new ActiveOrder(order.id, new AddressBeforeCreating(address != null ? address.name : null,
                departure[0], departure[1]), order.state == CompanyServer.OrderState.CANCELLED);
    }
}

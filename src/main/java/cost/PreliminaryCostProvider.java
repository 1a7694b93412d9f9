/*
 * Decides whether a preliminary cost applies to the selected crew type and asks the company server
 * for that cost. calculate turns the addresses, in order, into coordinate pairs and wraps the
 * server's cost and distance in OrderPreliminaryInfo. Both Singles do their work only on
 * subscription, so they read the selection and the list contents at that moment.
 */
package cost;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypesProvider;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import server.CompanyServer;

/**
 * The preliminary cost of an order, which the company server computes from the route and the
 * crew type's tariff.
 */
public class PreliminaryCostProvider {
    private static PreliminaryCostProvider instance;

    public static synchronized PreliminaryCostProvider getInstance() {
        if (instance == null) {
            instance = new PreliminaryCostProvider();
        }
        return instance;
    }

    /**
     * A cost is shown for the selected crew type unless it is special transport, which the company
     * does not price in advance.
     */
    public boolean isCalculationEnabled() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // When no crew type is selected, no cost is shown either.
        return type != null && !type.isSpecialTransport();
    }

    /**
     * Whether a cost can be asked for now: calculation is on for the selected crew type.
     */
    public Single<Boolean> observeReady() {
        // Deferred, so the selection is read when the Single is subscribed, not when it is built.
        return Single.fromCallable(this::isCalculationEnabled);
    }

    /**
     * Asks the server for the cost of the route through the addresses (departure first) with the
     * crew type. Addresses without coordinates are skipped.
     */
    public Single<OrderPreliminaryInfo> calculate(int crewTypeId, List<AddressBeforeCreating> addresses) {
        return Single.fromCallable(() -> {
            List<double[]> points = new ArrayList<>();
            for (AddressBeforeCreating address : addresses) {
                // Null entries and addresses without coordinates drop out with no placeholder,
                // e.g. a departure, a stop without coordinates and a destination send two points.
                if (address != null && address.withCoordinates()) {
                    // Each point holds latitude first, then longitude.
                    points.add(new double[] {address.getLatitude(), address.getLongitude()});
                }
            }
            // Runs on the subscribing thread; if the server call throws, the Single fails.
            CompanyServer.Cost cost = CompanyServer.getInstance().preliminaryCost(crewTypeId, points);
            return new OrderPreliminaryInfo(cost.cost, cost.distanceKm);
        });
    }
}

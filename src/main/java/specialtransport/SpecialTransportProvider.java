/*
 * A singleton that filters the loaded crew types down to special-transport types, keyed by id, and
 * exposes a busy flag that is set for the lifetime of a load subscription.
 */
package specialtransport;

import java.util.LinkedHashMap;
import java.util.Map;

import crewtypes.CrewTypesProvider;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Special transport (vehicles for passengers with reduced mobility) in the current city.
 */
public class SpecialTransportProvider {
    private static SpecialTransportProvider instance;

    /**
     * Volatile because it is written from the Rx threads doing the load and read from whichever
     * thread calls isBusy().
     */
    private volatile boolean busy;

    public static synchronized SpecialTransportProvider getInstance() {
        if (instance == null) {
            instance = new SpecialTransportProvider();
        }
        return instance;
    }

    /**
     * The company serves special transport in the current city.
     */
    public boolean isAvailable() {
        return CrewTypesProvider.getInstance().isSpecialTransportEnabled();
    }

    /**
     * Special transport settings are being loaded.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * The special transport crew types of the current city, by id, freshly loaded.
     */
    public Single<Map<Integer, CrewType>> loadSettings() {
        return CrewTypesProvider.getInstance().loadCrewTypes().map(list -> {
            // LinkedHashMap keeps the server's order. If an id repeats, the later type replaces
            // the earlier one but the key keeps its first position.
            Map<Integer, CrewType> settings = new LinkedHashMap<>();
            for (CrewType type : list.getCrewTypes()) {
                if (type.isSpecialTransport()) {
                    settings.put(type.getCrewTypeId(), type);
                }
            }
            // busy is set on subscribe and cleared in doFinally, so it is cleared on success, on
            // error and on dispose alike.
            return settings;
        }).doOnSubscribe(d -> busy = true).doFinally(() -> busy = false);
    }
}

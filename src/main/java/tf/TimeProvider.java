/*
 * Singleton caching one time zone, starting from the device's default zone id. loadTimeZone builds
 * a deferred Single that, on subscription, fetches the zone for the current city's geo object id
 * from CompanyServer and stores it. getTimeZone returns whatever was stored last.
 */
package tf;

import java.util.TimeZone;

import cities.CityProvider;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;

/**
 * The time zone of the current city, which prior orders are timed in.
 */
public class TimeProvider {
    private static TimeProvider instance;

    /**
     * volatile, so a zone written on the loading thread is seen by readers on other threads.
     */
    private volatile TaxophoneTimeZone timeZone = new TaxophoneTimeZone(TimeZone.getDefault().getID());

    public static synchronized TimeProvider getInstance() {
        if (instance == null) {
            instance = new TimeProvider();
        }
        return instance;
    }

    /**
     * The zone loaded last; the device's zone before the first load.
     */
    public TaxophoneTimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Asks the server for the current city's zone and keeps it.
     */
    public Single<TaxophoneTimeZone> loadTimeZone() {
        return Single.fromCallable(() -> {
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            // With no current city nothing is fetched, and the Single emits the zone already held.
            if (city != null) {
                timeZone = new TaxophoneTimeZone(CompanyServer.getInstance().timeZone(city.getGeoObjectId()));
            }
            return timeZone;
        });
    }
}

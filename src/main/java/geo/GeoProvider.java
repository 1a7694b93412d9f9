/*
 * Turns two company-server lookups into RxJava sources that run only when subscribed. reload keeps
 * the current city's address list, tagged with that city's id. geocode asks the server again for
 * each point. Both cache fields are read and written under the instance's lock.
 */
package geo;

import java.util.ArrayList;
import java.util.List;

import cities.CityProvider;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;

/**
 * The company server's geodata: the known addresses of the current city, and the address at a
 * map position.
 */
public class GeoProvider {
    private static GeoProvider instance;

    private List<AddressBeforeCreating> addresses;
    private long addressesCityId;

    public static synchronized GeoProvider getInstance() {
        if (instance == null) {
            instance = new GeoProvider();
        }
        return instance;
    }

    /**
     * The known addresses of the current city; loaded from the server when forced, when none are
     * held or when the city changed.
     */
    public Observable<List<AddressBeforeCreating>> reload(boolean force) {
        return Observable.fromCallable(() -> {
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            // Without a current city the id 0 is sent and stored, so later reloads without a city
            // reuse that list.
            long cityId = city != null ? city.getGeoObjectId() : 0;
            // The lock is held across the server call, so a concurrent reload waits and then finds
            // the list filled instead of loading it again.
            synchronized (this) {
                if (force || addresses == null || addressesCityId != cityId) {
                    List<AddressBeforeCreating> loaded = new ArrayList<>();
                    for (CompanyServer.Address address : CompanyServer.getInstance().addresses(cityId)) {
                        loaded.add(new AddressBeforeCreating(address.name, address.latitude, address.longitude));
                    }
                    // The fields change only after the whole response is converted, so a failing
                    // call keeps the previous list.
                    addresses = loaded;
                    addressesCityId = cityId;
                }
                return addresses;
            }
        });
    }

    /**
     * The known address at the position (within 500 m), with the position's own coordinates;
     * empty where the server knows none.
     */
    public Maybe<AddressBeforeCreating> geocode(double latitude, double longitude) {
        return Maybe.fromCallable(() -> {
            CompanyServer.Address address = CompanyServer.getInstance().geocode(latitude, longitude);
            // A null result completes the Maybe empty.
            return address != null ? new AddressBeforeCreating(address.name, latitude, longitude) : null;
        });
    }
}

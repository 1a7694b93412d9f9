/*
 * Loads the client's saved addresses from the company server, filters them to a city's circle, and
 * keeps pending picks for the order screen. The two loaders build each HistoryAddress from a saved
 * record plus a second server lookup for its coordinates. Three setters store a pending address
 * and notify the single listener when the value is non-null. Two getters then report which kind of
 * address the pending pick fills, with the departure taking precedence. A shared instance comes
 * from getInstance.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import ki.AddressType;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;

/**
 * The client's saved addresses, kept by the company server, and a saved address waiting to be put
 * into the order (picked from the list or from a launcher shortcut).
 */
public class SavedAddressesProvider {
    private static SavedAddressesProvider instance;

    /**
     * 0 means no pending id, which resetPendingAddressId restores.
     */
    private long pendingAddressId;
    private HistoryAddress pendingAddress;
    private AddressBeforeCreating pendingDeparture;
    private AddressBeforeCreating pendingDestination;
    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    private fi.CityChangeListener listener;

    public static synchronized SavedAddressesProvider getInstance() {
        if (instance == null) {
            instance = new SavedAddressesProvider();
        }
        return instance;
    }

    /**
     * The client's saved addresses.
     */
    public Single<List<HistoryAddress>> getSavedAddresses() {
        // Runs on subscription; each saved address costs one more server call in toHistoryAddress,
        // so n saved addresses mean n + 1 calls.
        return Single.fromCallable(() -> {
            List<HistoryAddress> addresses = new ArrayList<>();
            for (CompanyServer.SavedAddress saved : CompanyServer.getInstance().savedAddresses(AuthManager.requireToken())) {
                addresses.add(toHistoryAddress(saved));
            }
            return addresses;
        });
    }

    /**
     * One saved address by its id.
     */
    public Single<HistoryAddress> loadAddress(long addressId) {
        return Single.fromCallable(() ->
                toHistoryAddress(CompanyServer.getInstance().savedAddress(AuthManager.requireToken(), addressId)));
    }

    private static HistoryAddress toHistoryAddress(CompanyServer.SavedAddress saved) {
        // The coordinates come from the separate address record; the id, name and use count come
        // from the saved one.
        CompanyServer.Address address = CompanyServer.getInstance().address(saved.addressId);
        return new HistoryAddress(saved.id, saved.name, address.latitude, address.longitude, saved.uses);
    }

    /**
     * The addresses that lie inside the city's circle; all of them without a city.
     */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, CityInfo city) {
        // No city, no circle or an invalid circle returns the same list object unfiltered.
        if (city == null || city.getCityCircle() == null || !city.getCityCircle().isValid()) {
            return addresses;
        }
        CityInfo.CityCircle circle = city.getCityCircle();
        List<HistoryAddress> inside = new ArrayList<>();
        // One buffer is reused for every address; distanceBetween writes the distance in metres to
        // index 0.
        float[] distance = new float[1];
        for (HistoryAddress address : addresses) {
            Location.distanceBetween(circle.getLatitude(), circle.getLongitude(),
                    address.getLatitude(), address.getLongitude(), distance);
            // The edge counts as inside: a distance equal to the radius keeps the address.
            if (distance[0] <= circle.getRadius()) {
                inside.add(address);
            }
        }
        return inside;
    }

    public long getPendingAddressId() {
        return pendingAddressId;
    }

    /**
     * The id of a saved address to load into the order (a launcher shortcut carries it).
     */
    public void setPendingAddressId(long addressId) {
        // Does not notify the listener, unlike the three pending-address setters.
        pendingAddressId = addressId;
    }

    public void resetPendingAddressId() {
        pendingAddressId = 0;
    }

    public void setPendingAddress(HistoryAddress address) {
        pendingAddress = address;
        changed(address);
    }

    public void setPendingDeparture(AddressBeforeCreating address) {
        pendingDeparture = address;
        changed(address);
    }

    public void setPendingDestination(AddressBeforeCreating address) {
        pendingDestination = address;
        changed(address);
    }

    /**
     * The listener hears when a saved address is picked.
     */
    public void setListener(fi.CityChangeListener listener) {
        this.listener = listener;
    }

    private void changed(Object picked) {
        // Passing null clears the pending value without notifying.
        if (picked != null && listener != null) listener.onSavedAddressesChanged();
    }

    /**
     * The kind of address a pending saved address fills: the departure if one is pending, else
     * the destination; null when nothing is pending.
     */
    public AddressType getAddressTypeToSelect() {
        if (pendingDeparture != null) {
            return AddressType.DEPARTURE;
        }
        // pendingAddress counts here but not in getSelectedAddressType: with only it set, this
        // gives ARRIVAL and the other gives null.
        return pendingDestination != null || pendingAddress != null ? AddressType.ARRIVAL : null;
    }

    /**
     * The kind of the pending address the client picked: departure, destination or null.
     */
    public AddressType getSelectedAddressType() {
        if (pendingDeparture != null) {
            return AddressType.DEPARTURE;
        }
        return pendingDestination != null ? AddressType.ARRIVAL : null;
    }
}

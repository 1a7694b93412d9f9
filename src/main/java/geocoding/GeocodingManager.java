/*
 * Holds the geocoding flags of the map screen in one lazily created instance whose methods all
 * lock it, so the flags stay consistent across threads. Readiness combines the active flag with
 * the network check. A non-null result clears the active flag, so a caller sets active before
 * asking and setResult ends it.
 */
package geocoding;

import network.ConnectionChecker;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * The state of geocoding the map's position to an address: whether the user's gesture allows it,
 * whether the user confirmed the position, a request in progress and its result.
 */
public class GeocodingManager {
    private static GeocodingManager instance;

    private boolean geocodingAllowed = true;
    private boolean positionConfirmed;
    /**
     * True from setActive(true) until a non-null result, setActive(false) or clear.
     */
    private boolean active;
    private AddressBeforeCreating result;

    public static synchronized GeocodingManager getInstance() {
        if (instance == null) {
            instance = new GeocodingManager();
        }
        return instance;
    }

    /**
     * Geocoding needs the network; with {@code allowConnecting} a network still connecting counts.
     */
    public boolean isAvailable(boolean allowConnecting) {
        return ConnectionChecker.getInstance().isAvailable(allowConnecting);
    }

    /**
     * A geocoding request is running.
     */
    public synchronized boolean isInProgress() {
        return active;
    }

    /**
     * Ready for a new request: none is running and the network is there.
     */
    public synchronized boolean isReady() {
        // Checks the network with allowConnecting true, so a network still connecting is enough to
        // start a request.
        return !active && isAvailable(true);
    }

    /**
     * The map's position is geocoded by itself while the user has not confirmed a position.
     */
    public synchronized boolean isAutoGeocodingEnabled() {
        // Only the confirmation matters; a confirmed position stays confirmed until
        // setPositionConfirmed(false) or clear.
        return !positionConfirmed;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Geocoding is held back while the user's finger is on the map.
     */
    public synchronized void setGeocodingAllowed(boolean allowed) {
        this.geocodingAllowed = allowed;
    }

    public synchronized void setPositionConfirmed(boolean confirmed) {
        this.positionConfirmed = confirmed;
    }

    /**
     * The address the map's position was geocoded to; a new result ends the request.
     */
    public synchronized void setResult(AddressBeforeCreating address) {
        this.result = address;
        // A null result leaves the request running, so clearing the result alone does not end it.
        if (address != null) {
            active = false;
        }
    }

    /**
     * Forgets the result and the confirmation.
     */
    public synchronized void clear() {
        result = null;
        positionConfirmed = false;
        active = false;
        geocodingAllowed = true;
    }
}

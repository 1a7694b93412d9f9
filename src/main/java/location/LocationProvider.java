/*
 * Tracks the device's location for the map through one lazily created instance. init stores the
 * application context and registers one listener on every enabled provider, and each fix it
 * delivers replaces the held one. Reads fall back to the providers' last known fixes when none is
 * held. Separate flags, all guarded by the instance's lock, record whether the map still waits for
 * a fix, whether the first fix is pending, whether the user set the location by hand and whether
 * the map follows the user.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import vtm.VtmProvider;

/**
 * The device's location, from Android's LocationManager (under Robolectric its shadow stands in for
 * the device), and the state of the map's wait for it.
 */
public class LocationProvider {
    /**
     * Passed to every registration: updates come at most every 5000 ms and after a move of at
     * least 10 m.
     */
    private static final long MIN_TIME_MS = 5000L;
    private static final float MIN_DISTANCE_M = 10f;
    /**
     * Static and null until init; every path into locationManager() runs only after init has set
     * it.
     */
    private static Context appContext;
    private static LocationProvider instance;

    /**
     * The same listener object is registered and later handed to removeUpdates, which removes it
     * from every provider at once; only new fixes are acted on.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Location lastLocation;
    private boolean updating;
    /**
     * Starts true and returns to true with resetLocation; onLocationUsed clears it.
     */
    private boolean waitingForLocation = true;
    private boolean firstFixPending = true;
    private boolean manualLocation;
    private boolean followingUser = true;

    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * Keeps the application context for the LocationManager and starts location updates; called by
     * the base activity's onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        getInstance().start();
    }

    private synchronized void start() {
        // Guards against registering the listener twice when init runs again.
        if (updating) {
            return;
        }
        LocationManager manager = locationManager();
        for (String provider : manager.getProviders(true)) {
            try {
                // Callbacks arrive on the main looper. updating becomes true if at least one
                // provider accepted the request, so a start refused everywhere is tried again by
                // the next init.
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
                updating = true;
            } catch (SecurityException e) {
                // No location permission (yet): the last known fix is still read on demand.
            }
        }
    }

    /**
     * Stops location updates.
     */
    public synchronized void stop() {
        if (updating) {
            locationManager().removeUpdates(listener);
            updating = false;
        }
    }

    private synchronized void onLocation(Location location) {
        // Each new fix replaces the held one, whatever its time.
        lastLocation = location;
    }

    /**
     * The latest fix: the last one received, else the newest last-known fix of the enabled
     * providers; null when none is known.
     */
    public synchronized Location getLastLocation() {
        // The scan runs only while no fix is held and init has run, and its winner is kept, so
        // later calls skip the scan until resetLocation.
        if (lastLocation == null && appContext != null) {
            LocationManager manager = locationManager();
            for (String provider : manager.getProviders(true)) {
                try {
                    Location known = manager.getLastKnownLocation(provider);
                    // The newest fix wins by time: a fix at 2000 ms beats one at 1000 ms from
                    // another provider.
                    if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                        lastLocation = known;
                    }
                } catch (SecurityException e) {
                    // No location permission: nothing is known.
                }
            }
        }
        return lastLocation;
    }

    /**
     * The latest fix as a map position, null when none is known.
     */
    public MapGeoPosition getLastPosition() {
        Location location = getLastLocation();
        return location == null ? null : new MapGeoPosition(location);
    }

    public boolean hasLocation() {
        return getLastLocation() != null;
    }

    /**
     * Known when the device has a fix or the user set the location by hand.
     */
    public boolean isLocationKnown() {
        return hasLocation() || manualLocation;
    }

    /**
     * Without a fix or a location set by hand the map shows the city's centre.
     */
    public boolean isUsingCityCenter() {
        return !isLocationKnown();
    }

    /**
     * The map waits for a fix until one has been used (or the user set the location by hand).
     */
    public synchronized boolean isWaitingForLocation() {
        // For example, after setFollowingUser(false) the map stops waiting even without any fix.
        return waitingForLocation && !manualLocation && followingUser;
    }

    /**
     * The map used the latest fix.
     */
    public synchronized void onLocationUsed() {
        waitingForLocation = false;
        firstFixPending = false;
    }

    /**
     * Forgets the latest fix; the map waits for a new one.
     */
    public synchronized void resetLocation() {
        // The first-fix flag is left as it was.
        lastLocation = null;
        waitingForLocation = true;
    }

    public synchronized boolean isFirstFixPending() {
        return firstFixPending;
    }

    public synchronized void setFirstFixPending(boolean pending) {
        this.firstFixPending = pending;
    }

    /**
     * Whether the map follows the user's location.
     */
    public synchronized void setFollowingUser(boolean following) {
        this.followingUser = following;
    }

    /**
     * Whether the user set the location by hand (then the map does not wait for a fix).
     */
    public synchronized void setManualLocation(boolean manual) {
        this.manualLocation = manual;
    }

    /**
     * The company's city whose circle holds the address, searched in all the company's groups or in
     * the current group only; null when none holds it.
     */
    public CityInfo findCity(AddressBeforeCreating address, boolean allGroups) {
        if (address != null && address.withCoordinates()) {
            List<CityInfo> cities = VtmProvider.getInstance().getCities(!allGroups);
            if (cities != null) {
                // One reused array receives each distance in metres from Location.distanceBetween.
                float[] distance = new float[1];
                for (CityInfo city : cities) {
                    CityInfo.CityCircle circle = city.getCityCircle();
                    if (circle == null || !circle.isValid()) {
                        continue;
                    }
                    Location.distanceBetween(address.getLatitude(), address.getLongitude(),
                            circle.getLatitude(), circle.getLongitude(), distance);
                    // The first city in list order whose circle covers the point wins. A point 800
                    // from a centre with radius 1000 is inside, so later cities are not checked.
                    if (distance[0] <= circle.getRadius()) {
                        return city;
                    }
                }
            }
        }
        return null;
    }

    private LocationManager locationManager() {
        return (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }
}

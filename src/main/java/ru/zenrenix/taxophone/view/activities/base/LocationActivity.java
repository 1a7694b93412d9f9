/*
 * Holds one LocationManager from onCreate and routes every request through a permission check.
 * Without permission, the request is parked in pendingListener and pendingContinuous and the
 * system asks the user. onRequestPermissionsResult turns each answer into a Permission for the
 * subclass's onPermissionResult, which passes location answers to onLocationPermissionResult. That
 * method re-issues the parked request with askPermission false, so it cannot ask again. Continuous
 * delivery goes through one system listener at a time, removed in onPause and before every new
 * request.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.tbruyelle.rxpermissions2.Permission;

import location.LocationProvider;
import ru.zenrenix.taxophone.R;

/**
 * Base of the screens that need the device location. A one-off location (requestLocation) or
 * continuous updates (requestLocationUpdates) are delivered to a LocationListener; location
 * permission is asked for when the caller allows it, and the request goes on once it is granted.
 * Updates stop when the screen pauses.
 */
public abstract class LocationActivity extends MenuActivity {

    /**
     * Receives the locations asked for with requestLocation / requestLocationUpdates.
     */
    public interface LocationListener {
        void onLocationChanged(Location location);
    }

    /**
     * Sent with the permission request; the answer handler forwards every answer whatever its
     * code.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 701;
    /**
     * Passed to requestLocationUpdates as its minimum time between updates and minimum distance
     * moved.
     */
    private static final long MIN_UPDATE_TIME_MS = 2000L;
    private static final float MIN_UPDATE_DISTANCE_M = 5f;

    private LocationManager locationManager;
    /**
     * Waits for the location permission: asked with requestLocation (single) or
     * requestLocationUpdates (continuous).
     */
    private LocationListener pendingListener;
    /**
     * Chooses which method re-runs the parked request: true for requestLocationUpdates, false for
     * requestLocation. A second request while waiting replaces the first.
     */
    private boolean pendingContinuous;
    /**
     * Read by the system listener at each delivery, so once stopLocationUpdates nulls it, a late
     * location is dropped.
     */
    private LocationListener updatesListener;
    private android.location.LocationListener systemUpdatesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, so no update reaches the screen once it is paused.
        stopLocationUpdates();
        super.onPause();
    }

    protected boolean hasLocationPermission() {
        // Either fine or coarse access counts.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when a location provider (satellites or network) is switched on.
     */
    protected boolean isLocationEnabled() {
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    protected boolean isGooglePlayServicesAvailable() {
        // Any result other than SUCCESS, such as services needing an update, counts as
        // unavailable.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * While following, the map keeps the user's location in the middle.
     */
    protected void setFollowingLocation(boolean following) {
        LocationProvider.getInstance().setFollowingUser(following);
    }

    /**
     * Delivers one location: the freshest last known one, or the first fix when none is known.
     * Without permission, it is asked for when askPermission is true and the request waits for the
     * answer; otherwise nothing is delivered.
     */
    protected void requestLocation(LocationListener listener, boolean askPermission) {
        if (!hasLocationPermission()) {
            if (askPermission) {
                pendingListener = listener;
                pendingContinuous = false;
                askLocationPermission();
            }
            return;
        }
        // A last known fix is delivered at once, however old it is; only when no provider has one
        // is a fresh fix asked for.
        Location last = getLastKnownLocation();
        if (last != null) {
            listener.onLocationChanged(last);
            return;
        }
        String provider = getEnabledProvider();
        // With no provider switched on, nothing is delivered and the listener is never called.
        if (provider != null) {
            // A single update removes itself after the first fix, so this listener is not kept and
            // onPause does not stop it.
            locationManager.requestSingleUpdate(provider, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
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
            }, Looper.getMainLooper());
        }
    }

    /**
     * Delivers the last known location at once and then every new one until the screen pauses.
     * Replaces the updates requested before.
     */
    protected void requestLocationUpdates(LocationListener listener, boolean askPermission) {
        if (!hasLocationPermission()) {
            if (askPermission) {
                pendingListener = listener;
                pendingContinuous = true;
                askLocationPermission();
            }
            return;
        }
        // Removes any earlier system listener first, so at most one is registered.
        stopLocationUpdates();
        updatesListener = listener;
        Location last = getLastKnownLocation();
        if (last != null) {
            listener.onLocationChanged(last);
        }
        String provider = getEnabledProvider();
        // With no provider on, the listener stays set, but only the last known location, if there
        // is one, reaches it.
        if (provider == null) {
            return;
        }
        systemUpdatesListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (updatesListener != null) {
                    updatesListener.onLocationChanged(location);
                }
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
        locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, systemUpdatesListener, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        // removeUpdates needs both a listener and a manager; the fields are cleared either way.
        if (systemUpdatesListener != null && locationManager != null) {
            locationManager.removeUpdates(systemUpdatesListener);
        }
        systemUpdatesListener = null;
        updatesListener = null;
    }

    private void askLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    private String getEnabledProvider() {
        if (locationManager == null) {
            return null;
        }
        // Satellites win over network: with both on, GPS_PROVIDER is used.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    /**
     * The newest of the providers' last known locations.
     */
    @SuppressWarnings("MissingPermission")
    private Location getLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // Only enabled providers are asked. The fix with the latest time wins, and on equal times
        // the one found first stays.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Bounded by both arrays, so an interrupted request with empty arrays forwards nothing and
        // a parked request keeps waiting.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            onPermissionResult(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }
    }

    /**
     * Each answer to a permission request; the screen hands location answers to onLocationPermissionResult.
     */
    protected abstract void onPermissionResult(Permission permission);

    /**
     * A grant lets the waiting location request go on; a refusal drops it and tells the user why
     * the address is not found.
     */
    protected void onLocationPermissionResult(Permission permission) {
        LocationListener listener = pendingListener;
        if (listener == null) {
            return;
        }
        // Answers come one per permission, in the order they were asked for. Fine granted: the
        // request goes on and the coarse answer finds nothing parked. Fine refused with coarse
        // granted: the permission check still passes, so the request stays parked until the coarse
        // grant arrives. Both refused: the first refusal clears it and shows the message once.
        if (permission.granted) {
            pendingListener = null;
            // The screen's own updates restart before the parked request runs again.
            restartLocationUpdates();
            if (pendingContinuous) {
                // askPermission is false so the re-run cannot start another permission request.
                requestLocationUpdates(listener, false);
            } else {
                requestLocation(listener, false);
            }
        } else if (!hasLocationPermission()) {
            pendingListener = null;
            showMessage(R.string.location_permission_denied_msg);
        }
    }

    /**
     * Location access was just granted: the screen's own location updates start again with it.
     */
    public abstract void restartLocationUpdates();

    /**
     * The map tiles are cached on the storage; without it they are loaded each time.
     */
    protected void onStoragePermissionResult(Permission permission) {
        // A grant needs nothing further here; only a refusal is reported.
        if (!permission.granted) {
            showMessage(R.string.storage_permission_denied_msg);
        }
    }
}

/*
 * Checks connectivity through one lazily created instance, using the context stored by the static
 * init; init has to run before the first isAvailable.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, from Android's ConnectivityManager.
 */
public class ConnectionChecker {
    /**
     * Static, so one context serves every caller; while it is null, isAvailable throws
     * NullPointerException.
     */
    private static Context appContext;
    private static ConnectionChecker instance;

    public static synchronized ConnectionChecker getInstance() {
        if (instance == null) {
            instance = new ConnectionChecker();
        }
        return instance;
    }

    /**
     * Keeps the application context for the connectivity service; called by the base activity's
     * onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Whether a network is connected; with {@code allowConnecting} a network that is still
     * connecting counts as available.
     */
    public boolean isAvailable(boolean allowConnecting) {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        // For example, a network that is still connecting gives true with allowConnecting and
        // false without it.
        return allowConnecting ? info.isConnectedOrConnecting() : info.isConnected();
    }
}

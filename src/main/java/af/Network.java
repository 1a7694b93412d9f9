/*
 * Checks connectivity through Android's ConnectivityManager, using the application context that
 * init stores; the singleton holds no other state, so each check asks the system afresh.
 */
package af;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, from Android's ConnectivityManager.
 */
public class Network {
    private static Network instance;
    private static Context appContext;

    public static synchronized Network getInstance() {
        if (instance == null) {
            instance = new Network();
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
     * No network is connected.
     */
    public boolean isUnavailable() {
        // Requires init to have run first, since appContext is null before it.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing service, no active network, or an active network not yet connected all count
        // as unavailable.
        return info == null || !info.isConnected();
    }
}

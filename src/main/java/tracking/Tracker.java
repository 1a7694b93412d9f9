/*
 * Singleton holding a tracking flag under its lock; setEnabled writes a debug log line only when
 * the value actually changes, so repeated calls with the same value stay silent.
 */
package tracking;

import android.util.Log;

/**
 * Tracking of the crew on the map: off while the main screen shows no order.
 */
public class Tracker {
    private static Tracker instance;

    private boolean enabled;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            Log.d("Tracker", enabled ? "tracking on" : "tracking off");
        }
        this.enabled = enabled;
    }
}

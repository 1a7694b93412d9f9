/*
 * A singleton map of values looked up for a map position; clear logs how many values it drops and
 * empties the map, under the instance lock.
 */
package ce;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The map screen's cache of values looked up for a map position; it is emptied when the map
 * moves to a new position.
 */
public class Cache {
    private static Cache instance;

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    public synchronized void clear() {
        // The size is read before clearing, so the log shows how many values were removed.
        Log.d("Cache", "cleared " + values.size() + " values");
        values.clear();
    }
}

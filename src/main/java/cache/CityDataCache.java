/*
 * A static, process-wide key-value store guarded by the class lock; values come back as Object, so
 * callers cast them, and get returns null for a key never put or one removed by clear.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Data loaded for the current city, kept in memory by key until the city changes.
 */
public class CityDataCache {
    private static final Map<String, Object> entries = new HashMap<>();

    public static synchronized void put(String key, Object value) {
        entries.put(key, value);
    }

    /**
     * The value kept under this key, or null.
     */
    public static synchronized Object get(String key) {
        return entries.get(key);
    }

    /**
     * Forgets every value, e.g. when the city changes.
     */
    public static synchronized void clear() {
        entries.clear();
    }
}

/*
 * Lazily created singleton that formats each entry as a string, keeps it in a bounded in-memory
 * list and mirrors it to the Android log. Events go at info level, errors at error level with
 * their throwable, and recorded points at debug level. All three entry points go through keep,
 * which caps the list.
 */
package storage;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's error and event log. It keeps every entry it is given (the latest {@link #MAX_ENTRIES})
 * and writes each one to Android's log.
 */
public class DataStore {
    private static final String TAG = "DataStore";
    private static final int MAX_ENTRIES = 500;
    private static DataStore instance;

    private final List<String> entries = new ArrayList<>();

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Logs an event of the given class with a name and a detail.
     */
    public void log(Class<?> source, String event, String detail) {
        String entry = source.getSimpleName() + ": " + event + " (" + detail + ")";
        keep(entry);
        Log.i(TAG, entry);
    }

    /**
     * Logs an error with its stack trace. Used as the error consumer of the screen's Rx chains.
     */
    public void logError(Throwable error) {
        keep("error: " + error);
        Log.e(TAG, "error", error);
    }

    /**
     * Records that the given class reached a point of its life, e.g. "onDestroy".
     */
    public void record(Class<?> source, String point) {
        String entry = source.getSimpleName() + ": " + point;
        keep(entry);
        Log.d(TAG, entry);
    }

    private void keep(String entry) {
        synchronized (entries) {
            entries.add(entry);
            // Dropping the oldest entry after each add keeps at most 500; the 501st add removes
            // index 0.
            if (entries.size() > MAX_ENTRIES) {
                entries.remove(0);
            }
        }
    }
}

/*
 * Lazily created singleton that turns each event into one string, appends it to an in-memory
 * pending list and writes it to the Android log at info level. The named helpers all funnel into
 * logEvent. logScreen copies the caller's parameters before adding the screen and class keys.
 * flush snapshots and empties the pending list under its lock, then logs the batch outside the
 * lock. markGuidesShown also has GuidesProvider store that the guides were seen.
 */
package state;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import screens.ScreenNames;
import yd.GuidesProvider;

/**
 * The app's analytics: it keeps the events it is given, writes each to Android's log, and hands
 * the collected batch on (to the log) with {@link #flush()}.
 */
public class StateHolder {
    private static final String TAG = "StateHolder";
    private static StateHolder instance;

    /** Events logged since the last flush. */
    private final List<String> pending = new ArrayList<>();

    public static synchronized StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
        }
        return instance;
    }

    /**
     * Logs a named event with its parameters.
     */
    public void logEvent(String name, Bundle params) {
        // Null or empty parameters give the bare name; otherwise, e.g., name "x" with key a=1
        // becomes "x {a=1}".
        String event = params == null || params.isEmpty() ? name : name + " " + describe(params);
        // The list itself is the lock, so logEvent and flush can run on different threads without
        // losing or double-counting entries.
        synchronized (pending) {
            pending.add(event);
        }
        Log.i(TAG, event);
    }

    /**
     * Logs that a screen was shown, with the activity class that shows it.
     */
    public void logScreen(Activity activity, ScreenNames screen, Class<?> screenClass, Bundle params) {
        // Copying leaves the caller's Bundle untouched; the added keys overwrite any "screen" or
        // "class" key it already had.
        Bundle bundle = params == null ? new Bundle() : new Bundle(params);
        bundle.putString("screen", screen.name());
        bundle.putString("class", screenClass.getSimpleName());
        logEvent("screen_view", bundle);
    }

    public void logPromoCodeApplied() {
        logEvent("promo_code_applied", null);
    }

    public void logReferralCodeApplied() {
        logEvent("referral_code_applied", null);
    }

    /**
     * Logs that the guides were shown and marks them seen, so they open by themselves only once.
     */
    public void markGuidesShown() {
        logEvent("guides_shown", null);
        GuidesProvider.getInstance().onGuidesShown();
    }

    public void onArrivalMarkerClick() {
        logEvent("on_arrival_marker_click", null);
    }

    public void onDepartureMarkerClick() {
        logEvent("on_departure_marker_click", null);
    }

    public void onStopMarkerClick() {
        logEvent("on_stop_marker_click", null);
    }

    /**
     * Sends the events collected since the last flush (to the log) and starts a new batch.
     */
    public void flush() {
        List<String> batch;
        synchronized (pending) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        Log.i(TAG, "flush: " + batch.size() + " events " + batch);
    }

    private static String describe(Bundle params) {
        StringBuilder builder = new StringBuilder("{");
        for (String key : params.keySet()) {
            // A length above one means something follows the opening brace, so every key but the
            // first gets a separator before it.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(params.get(key));
        }
        return builder.append('}').toString();
    }
}

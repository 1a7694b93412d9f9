/*
 * Holds the service switch in a BehaviorSubject and hands it out as a Flowable; a new subscriber
 * first gets the current value, then each change.
 */
package ad;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The app's service switch: while it is on, the main screen works; when it is off, the main screen
 * shows that the service is unavailable.
 */
public class Settings {
    private static Settings instance;

    /**
     * Starts as TRUE, so the main screen works until the switch is turned off.
     */
    private final BehaviorSubject<Boolean> settingEnabled = BehaviorSubject.createDefault(Boolean.TRUE);

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Emits whether the service is on, now and on each change.
     */
    public Flowable<Boolean> observeSettingEnabled() {
        // LATEST keeps only the newest value when a slow subscriber falls behind, which is all a
        // switch needs.
        return settingEnabled.toFlowable(BackpressureStrategy.LATEST);
    }
}

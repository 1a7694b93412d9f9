/*
 * Singleton wrapping a BehaviorSubject of status codes that starts at STATUS_IDLE. post pushes a
 * new code to all subscribers. observeStatus hands out the subject itself, so each new subscriber
 * first receives the latest code and then every later one.
 */
package transport;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The loading status of route transport data: {@link RouteTransportManager#STATUS_IDLE},
 * {@link RouteTransportManager#STATUS_LOADING} or {@link RouteTransportManager#STATUS_LOADED}.
 */
public class RouteTransportEvents {
    private static RouteTransportEvents instance;

    private final BehaviorSubject<Integer> status = BehaviorSubject.createDefault(RouteTransportManager.STATUS_IDLE);

    public static synchronized RouteTransportEvents getInstance() {
        if (instance == null) {
            instance = new RouteTransportEvents();
        }
        return instance;
    }

    /**
     * The current status, then each change.
     */
    public Observable<Integer> observeStatus() {
        return status;
    }

    public void post(int newStatus) {
        status.onNext(newStatus);
    }
}

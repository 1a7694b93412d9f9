/*
 * Test-side driver of MainActivity. It stores the demo token in the session preferences, fakes a
 * granted location, and launches the screen through onResume. idle, waitFor and moveMap all end by
 * letting work settle. For that, watchSchedulers wraps the io and computation schedulers once, so
 * each task due within SHORT_MS is added to PENDING. idle then runs the main looper until PENDING
 * is empty and the looper is idle for three passes in a row. Periodic and longer-delayed tasks are
 * never recorded, so polls do not keep idle waiting.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import ru.alneria.sdk.map.MapSurfaceView;
import ru.zenrenix.taxophone.R;

/**
 * Starts MainActivity as the README's start command does, for the main screen's job tests.
 */
public final class MainScreen {
    private MainScreen() {
    }

    /** Signs in the demo client of the server stand-in's data. */
    public static void signIn() {
        context().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("token", "demo-client-token").commit();
    }

    /** Grants location and gives the device this position, through Robolectric's location shadow. */
    public static void locateDevice(double latitude, double longitude) {
        Application application = context();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled and given the same fix, so the screen gets this position from
        // whichever provider it asks.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Launches MainActivity through onCreate, onStart and onResume and lets the main looper run. */
    public static ActivityController<MainActivity> launch() {
        // The scheduler handlers are installed before the activity is built, so tasks scheduled in
        // onCreate are recorded.
        watchSchedulers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Runs the main looper until the background work that the screen started has posted back: no task of
     * the io or computation schedulers due within {@link #SHORT_MS} is pending and the main looper has
     * nothing due. Longer delays (polls, retries) are not waited for. Bounded by {@link #BOUND_MS}.
     */
    public static void idle() {
        watchSchedulers();
        long end = System.currentTimeMillis() + BOUND_MS;
        int quiet = 0;
        // Three quiet passes in a row are needed. Any pass that finds pending work resets the
        // count to 0, so even an idle screen takes at least three passes of about 10 ms.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            synchronized (PENDING) {
                // A recorded task counts as finished once its disposable reports disposed.
                PENDING.removeIf(Disposable::isDisposed);
                quiet = PENDING.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            }
            pause();
        }
        // Runs anything posted during the last pause.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the screen's work until the condition holds, bounded by {@link #BOUND_MS}; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + BOUND_MS;
        // idle runs first, so a condition already met by settled work returns true at once.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the looper's clock goes on as time does
            idle();
        }
        return true;
    }

    /** The user drags the main screen's map until its centre is at the position. */
    public static void moveMap(Activity activity, double latitude, double longitude) {
        ViewGroup container = activity.findViewById(R.id.main_activity_map_view_container);
        MapSurfaceView map = (MapSurfaceView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        // Probes toGeo at the centre and 100 px right and down to get degrees per 100 px on each
        // axis.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        double[] c = map.toGeo(x, y), d = map.toGeo(x + 100, y + 100);
        // The sign is negated because dragging the content moves the centre the other way. For
        // example, if 100 px spans 0.001 degrees of longitude and the target is 0.002 degrees
        // east, dx is -200 px, a drag to the left.
        float dx = (float) (-(longitude - map.getCameraLongitude()) / (d[1] - c[1]) * 100);
        float dy = (float) (-(latitude - map.getCameraLatitude()) / (d[0] - c[0]) * 100);
        View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        long t = SystemClock.uptimeMillis();
        // Down, move and up 50 ms apart, all on the touchable layer above the map.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /**
     * Tasks delayed by less than 2 s are waited for; longer delays are not.
     */
    private static final long SHORT_MS = 2000;
    /**
     * Wall-clock limit of 30 s for idle and waitFor.
     */
    private static final long BOUND_MS = 30000;
    /**
     * Shared by scheduler threads and the test thread, so every access locks on the list itself.
     */
    private static final List<Disposable> PENDING = new ArrayList<>();

    private static void pause() {
        try {
            // Gives background threads 10 ms to run, and keeps the interrupt flag if the sleep is
            // cut short.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Has the io and computation schedulers note each short task they are given. */
    private static void watchSchedulers() {
        // Both handlers are set together, so checking only the io handler installs them just once.
        if (RxJavaPlugins.getIoSchedulerHandler() == null) {
            RxJavaPlugins.setIoSchedulerHandler(Watched::new);
            RxJavaPlugins.setComputationSchedulerHandler(Watched::new);
        }
    }

    private static final class Watched extends Scheduler {
        private final Scheduler scheduler;

        Watched(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public Worker createWorker() {
            Worker worker = scheduler.createWorker();
            return new Worker() {
                @Override
                public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                    // The task is scheduled and added under one lock, so idle never sees it
                    // scheduled but not yet recorded.
                    synchronized (PENDING) {
                        Disposable task = worker.schedule(run, delay, unit);
                        if (unit.toMillis(delay) < SHORT_MS) PENDING.add(task);
                        return task;
                    }
                }

                @Override
                public Disposable schedulePeriodically(Runnable run, long initialDelay, long period, TimeUnit unit) {
                    return worker.schedulePeriodically(run, initialDelay, period, unit);
                }

                @Override
                public void dispose() {
                    worker.dispose();
                }

                @Override
                public boolean isDisposed() {
                    return worker.isDisposed();
                }
            };
        }
    }

    private static Application context() {
        // Robolectric's application for the current test.
        return RuntimeEnvironment.getApplication();
    }
}

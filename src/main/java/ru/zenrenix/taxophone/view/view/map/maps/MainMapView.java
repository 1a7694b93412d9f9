/*
 * Shows the main screen's map on a surface with a small corner link above it, and turns order,
 * crew, stop, road-event and location data into markers. Callers set flags and the address type,
 * then call initialize; camera callbacks from the surface come back through onCameraMoved and
 * onCameraIdle, where a resting camera may start an asynchronous geocode whose result is written
 * into the uncreated order and drawn. A main-thread handler re-reads crews on a fixed period, and
 * an Rx subscription redraws on route changes. Markers are rebuilt wholesale each time, with the
 * items map translating tapped marker keys back to map items.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import crews.CrewsProvider;
import geo.GeoProvider;
import geocoding.GeocodingManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ki.AddressType;
import ki.MapItem;
import ki.MarkersDisplayingType;
import ki.RoadEventMapItem;
import ki.StopMapItem;
import location.LocationProvider;
import news.NewsRouter;
import roadevents.RoadEventsManager;
import ru.alneria.sdk.map.MapSurfaceView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import storage.DataStore;
import transport.RouteTransportManager;

/**
 * The map of the main screen. It keeps the camera, the address type that moving the map selects, the
 * markers drawn from the order's addresses, the crews and the road events, and whether a resting camera
 * may be geocoded. Drawing is done by the map engine's surface ({@link MapSurfaceView}).
 * <p>
 * Marker ids: crews keep their own positive ids; the departure is {@value #ID_DEPARTURE}, the last
 * destination {@value #ID_ARRIVAL}, the destinations before it {@value #ID_STOP}, a road event
 * {@value #ID_ROAD_EVENT}, a route transport stop -108. The map data link in the corner reaches
 * {@link Listener#onGisLinkClick()}.
 */
public class MainMapView extends FrameLayout implements MapSurfaceView.Listener {
    /**
     * What the map reports to its screen.
     */
    public interface Listener {
        void onMapReady();

        void onMapMoved(MapGeoPosition mapCenter);

        void onMapIdle();

        void onMapTouched();

        void onMapItemClick(MapItem mapItem);

        void onGeocodingFinished();

        void onGisLinkClick();
    }

    /**
     * Several destinations share ID_STOP, so a tapped address item tells the listener which kind
     * of address it is rather than which one.
     */
    private static final int ID_DEPARTURE = -100;
    private static final int ID_ARRIVAL = -101;
    private static final int ID_STOP = -103;
    private static final int ID_ROAD_EVENT = -105;
    /**
     * Delay the crew runnable waits after each run before posting itself again, so crews are
     * re-read about every ten seconds while updates run.
     */
    private static final long CREWS_UPDATE_PERIOD_MS = 10_000L;
    /** The camera's first position when nothing better is known. */
    private static final double DEFAULT_LATITUDE = 55.751244;
    private static final double DEFAULT_LONGITUDE = 37.618423;

    private final MapSurfaceView surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after every run, forming a chain that only removeCallbacks in stopUpdates
     * breaks; the guard in startUpdates keeps a second chain from starting alongside it.
     */
    private final Runnable crewsUpdate = new Runnable() {
        @Override
        public void run() {
            refreshCrews();
            handler.postDelayed(this, CREWS_UPDATE_PERIOD_MS);
        }
    };
    /**
     * Maps the surface's marker keys (1, 2, 3... in the order markers were added) to the items
     * they stand for; cleared on every rebuild, so only the latest keys resolve.
     */
    private final Map<Integer, MapItem> items = new HashMap<>();
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private Listener listener;
    /**
     * The pending geocode, disposed when the camera moves, a new geocode starts or the view is
     * destroyed, so a result for an old centre is dropped.
     */
    private Disposable geocoding;
    /**
     * Read only by initialize, so it must be set before that call to take effect.
     */
    private MapGeoPosition initialPosition;
    private AddressType addressTypeToSelectByMoving = AddressType.DEPARTURE;
    private AddressType selectedAddressType;
    private MarkersDisplayingType markersDisplayingType = MarkersDisplayingType.MAIN_SCREEN_CREWS;
    private List<CrewInfo> crews = new ArrayList<>();
    private Location myLocation;
    /**
     * Either of these two flags, or cityChanged, lets onCameraIdle start a geocode; this class
     * treats all three alike.
     */
    private boolean canGeocodeFromMapPosition;
    private boolean canGeocodeFromCurrentPosition;
    /**
     * When false, a geocoded address is still written to the order, but the camera stays where it
     * rested.
     */
    private boolean needToAnimateAfterGeocoding = true;
    private boolean needCheckAllPointVisible;
    /**
     * One-shot: geocodeCentre clears it as soon as a geocode starts.
     */
    private boolean cityChanged;
    private boolean bundlesMode;
    private boolean routeShown;
    /**
     * Blocks both fitting a shown route and following location updates, and stays set until a
     * caller clears it.
     */
    private boolean touchedByUser;
    /**
     * While true, redrawCrews skips drawing; crews stored meanwhile still appear on any later
     * rebuild.
     */
    private boolean paused;
    /**
     * Guards startUpdates so the crew runnable is posted at most once per start/stop cycle.
     */
    private boolean updatesStarted;
    private boolean locationTracking;
    /**
     * False until initialize has placed the camera, so moves reported before that are not passed
     * on as onMapMoved.
     */
    private boolean initialized;

    public MainMapView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        surface = new MapSurfaceView(context);
        // The surface is added first so the data link, added later, is drawn above it by the
        // FrameLayout.
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView dataLink = new TextView(context);
        dataLink.setText(R.string.map_data_link);
        dataLink.setTextColor(ContextCompat.getColor(context, R.color.map_data_link_text));
        // Reads the field at click time, so clicks after destroy has cleared the listener do
        // nothing.
        dataLink.setOnClickListener(v -> {
            if (this.listener != null) this.listener.onGisLinkClick();
        });
        // Eight density-independent pixels in device pixels: at density 2.0 the margin is 16 px,
        // with any fraction truncated by the int cast.
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        LayoutParams linkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        linkParams.setMargins(margin, margin, margin, margin);
        addView(dataLink, linkParams);
    }

    /**
     * Puts the camera at the initial position (else the last known one) and tells the listener the map
     * is ready once it is laid out.
     */
    public void initialize() {
        // Registered before the first move so the surface's camera callbacks for that move already
        // reach this view.
        surface.setListener(this);
        // An initial position without coordinates does not fall through to the last known one;
        // either way the default coordinates are the last resort.
        MapGeoPosition start = initialPosition != null ? initialPosition : LocationProvider.getInstance().getLastPosition();
        if (start != null && start.withCoordinates()) {
            surface.moveTo(start.getLatitude(), start.getLongitude(), false);
        } else {
            surface.moveTo(DEFAULT_LATITUDE, DEFAULT_LONGITUDE, false);
        }
        initialized = true;
        // Markers are drawn right away from whatever the order, crews and managers already hold.
        updateMarkers();
        // Posted to the main queue so onMapReady runs after this call returns, and only if destroy
        // has not cleared the listener by then.
        post(() -> {
            if (listener != null) listener.onMapReady();
        });
    }

    public void setMapInitialPosition(MapGeoPosition position) {
        initialPosition = position;
    }

    public boolean isAttached() {
        return isAttachedToWindow();
    }

    public void moveTo(MapGeoPosition position) {
        moveTo(position, false);
    }

    public void moveTo(MapGeoPosition position, boolean animated) {
        // A null or coordinate-less position is ignored instead of moving the camera anywhere.
        if (position == null || !position.withCoordinates()) return;
        surface.moveTo(position.getLatitude(), position.getLongitude(), animated);
    }

    public void cancelCameraAnimation() {
        surface.cancelAnimation();
    }

    /**
     * The geographic position under a point of the map.
     */
    public MapGeoPosition toGeoPosition(float x, float y) {
        double[] geo = surface.toGeo(x, y);
        return new MapGeoPosition(geo[0], geo[1]);
    }

    /**
     * Which address a resting camera is geocoded into.
     */
    public void setAddressTypeToSelectByMoving(AddressType addressType) {
        addressTypeToSelectByMoving = addressType;
    }

    /**
     * Moves the camera to the address of the given type (the departure, or the selected destination and
     * else the last one) when it has coordinates.
     */
    public void selectAddressType(AddressType addressType) {
        // The camera moves, animated, only when the address has coordinates; otherwise the call
        // just records the type.
        selectedAddressType = addressType;
        AddressBeforeCreating address = addressOf(addressType);
        if (address != null && address.withCoordinates()) {
            surface.moveTo(address.getLatitude(), address.getLongitude(), true);
        }
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    /**
     * Whether the camera snaps onto the geocoded address.
     */
    public void setNeedToAnimateAfterGeocoding(boolean needToAnimate) {
        needToAnimateAfterGeocoding = needToAnimate;
    }

    /**
     * A changed city makes the next resting camera be geocoded even when geocoding was not asked for.
     */
    public void setCityChanged(boolean changed) {
        cityChanged = changed;
    }

    /**
     * On the next refresh the camera fits all the order's points.
     */
    public void setNeedCheckAllPointVisible(boolean needCheck) {
        needCheckAllPointVisible = needCheck;
    }

    /**
     * Set by a user's touch; the camera then no longer follows the user's location or fits the route.
     */
    public void setTouchedByUser(boolean touched) {
        touchedByUser = touched;
    }

    /**
     * In bundles mode crews are not drawn.
     */
    public void setBundlesMode(boolean bundlesMode) {
        this.bundlesMode = bundlesMode;
        // Rebuilt at once so crews appear or vanish without waiting for the next timer run.
        updateMarkers();
    }

    public void setInteractive(boolean interactive) {
        surface.setInteractive(interactive);
    }

    public void setMapVisible(boolean visible) {
        surface.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setBottomPadding(int padding) {
        surface.setBottomPadding(padding);
    }

    public void setMarkersDisplayingType(MarkersDisplayingType type) {
        markersDisplayingType = type;
        updateMarkers();
    }

    /**
     * Draws the route through the order's points and fits the camera to it.
     */
    public void showRoute() {
        // Remembered so refresh keeps redrawing the route as the order's points change.
        routeShown = true;
        List<double[]> points = routePoints();
        surface.setRoute(points);
        // Fitted even for one point or none; refresh fits only when there are at least two.
        if (!touchedByUser) surface.fitPoints(points);
    }

    public void clearRoute() {
        routeShown = false;
        // An empty list removes the drawn route from the surface.
        surface.setRoute(new ArrayList<>());
    }

    /**
     * Redraws the markers and the route, and fits all points when that was asked for.
     */
    public void refresh() {
        updateMarkers();
        if (routeShown) surface.setRoute(routePoints());
        // One-shot: the flag is cleared before fitting, so later refreshes leave the camera alone
        // until it is set again.
        if (needCheckAllPointVisible) {
            needCheckAllPointVisible = false;
            List<double[]> points = routePoints();
            if (points.size() > 1) surface.fitPoints(points);
        }
    }

    /**
     * Rebuilds the markers from the order's addresses, the crews, the road events and the user's
     * location, as the markers displaying type allows.
     */
    public void updateMarkers() {
        // Every call starts from scratch: the item map and the marker list are rebuilt, and the
        // whole list replaces the surface's markers.
        items.clear();
        List<MapSurfaceView.Marker> markers = new ArrayList<>();
        // Address markers appear in every displaying type except MAIN_SCREEN_CREWS, crews in every
        // type except STOPS_BUSES_ADDRESSES and never in bundles mode, stops only in
        // STOPS_BUSES_ADDRESSES; road events depend only on their manager being enabled.
        if (markersDisplayingType != MarkersDisplayingType.MAIN_SCREEN_CREWS) {
            addAddressMarkers(markers);
        }
        if (markersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES && !bundlesMode) {
            for (CrewInfo crew : crews) {
                add(markers, crew.getCrewId(), crew.getLatitude(), crew.getLongitude(), Color.rgb(0xFB, 0xC0, 0x2D));
            }
        }
        if (markersDisplayingType == MarkersDisplayingType.STOPS_BUSES_ADDRESSES) {
            for (Stop stop : RouteTransportManager.getInstance().getCurrentStops()) {
                add(markers, new StopMapItem(stop.getId(), new LatLng(stop.getLatitude(), stop.getLongitude())),
                        Color.rgb(0x00, 0x89, 0x7B));
            }
        }
        if (RoadEventsManager.getInstance().isEnabled()) {
            List<RoadEvent> events = RoadEventsManager.getInstance().getRoadEvents();
            if (events != null) {
                for (RoadEvent event : events) {
                    add(markers, new RoadEventMapItem(event.getId(), new LatLng(event.getLatitude(), event.getLongitude())),
                            Color.rgb(0xE5, 0x39, 0x35));
                }
            }
        }
        // The location marker uses key 0 and never enters the items map, whose keys start at 1, so
        // tapping it reports nothing.
        if (myLocation != null) {
            markers.add(new MapSurfaceView.Marker(0, myLocation.getLatitude(), myLocation.getLongitude(),
                    Color.rgb(0x1E, 0x88, 0xE5)));
        }
        surface.setMarkers(markers);
    }

    /**
     * Takes the crews from the provider and draws them.
     */
    public void refreshCrews() {
        List<CrewInfo> loaded = CrewsProvider.getInstance().getCrews();
        // A null list from the provider clears the crews; otherwise a copy is kept, so later
        // changes to the provider's list do not alter what is drawn.
        crews = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
        redrawCrews();
    }

    /**
     * Draws the crews already taken.
     */
    public void redrawCrews() {
        // Skipped while paused; the stored crews still show on the next rebuild triggered by
        // anything else.
        if (!paused) updateMarkers();
    }

    public void resetCrewsMarkers() {
        crews = new ArrayList<>();
        updateMarkers();
    }

    /**
     * Only the user's location marker; the camera follows it while tracking and untouched.
     */
    public void setMyLocation(Location location) {
        myLocation = location;
        updateMarkers();
        // The marker is updated either way and a null location just removes it; the camera follows
        // only while tracking is on and no touch is recorded.
        if (locationTracking && !touchedByUser && location != null) {
            surface.moveTo(location.getLatitude(), location.getLongitude(), true);
        }
    }

    /**
     * The user's location marker, with the camera moved onto it.
     */
    public void showUserLocation(Location location) {
        myLocation = location;
        updateMarkers();
        // Unlike setMyLocation, this moves the camera regardless of tracking or touch.
        if (location != null) surface.moveTo(location.getLatitude(), location.getLongitude(), true);
    }

    public void startLocationTracking() {
        locationTracking = true;
    }

    public void stopLocationTracking() {
        locationTracking = false;
    }

    /**
     * Crews are taken again every {@value #CREWS_UPDATE_PERIOD_MS} ms until {@link #stopUpdates()}.
     */
    public void startUpdates() {
        // Clearing paused here is what resumes a paused map; setPaused(false) alone does not
        // restart the timer.
        paused = false;
        if (updatesStarted) return;
        updatesStarted = true;
        // The first refresh runs on the next main-loop turn rather than after a full period.
        handler.post(crewsUpdate);
    }

    public void stopUpdates() {
        updatesStarted = false;
        // removeCallbacks drops the pending post, so the chain ends even while a run is already
        // scheduled.
        handler.removeCallbacks(crewsUpdate);
    }

    /**
     * Redraws the markers and the route whenever the order's route changes.
     */
    public void subscribe() {
        // Each call adds another subscription, so calling twice without unsubscribe refreshes
        // twice per route change; after an error is logged this stream delivers no more updates.
        subscriptions.add(NewsRouter.getInstance().observeRoutePositions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> refresh(), DataStore.getInstance()::logError));
    }

    public void unsubscribe() {
        // clear, unlike dispose, leaves the container usable, so subscribe may be called again
        // later.
        subscriptions.clear();
    }

    /**
     * A paused map stops taking crews and drawing them; {@link #startUpdates()} resumes it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) stopUpdates();
    }

    public void pause() {
        setPaused(true);
    }

    public void pauseMap() {
        pause();
    }

    public void destroy() {
        // Stops every source of callbacks first (the timer, the route stream and the pending
        // geocode), then detaches from the surface, so late events find no listener.
        stopUpdates();
        unsubscribe();
        if (geocoding != null) geocoding.dispose();
        surface.cancelAnimation();
        surface.setListener(null);
        listener = null;
    }

    @Override
    public void onCameraMoved(double latitude, double longitude, boolean byUser) {
        // Any move cancels the pending geocode, so only the centre where the camera finally rests
        // is geocoded.
        if (geocoding != null) geocoding.dispose();
        // byUser is not consulted, so moves made by code and by the user are reported alike.
        if (listener != null && initialized) listener.onMapMoved(new MapGeoPosition(latitude, longitude));
    }

    @Override
    public void onCameraIdle() {
        // After destroy the listener is null, so a late idle neither reports nor geocodes.
        if (listener == null) return;
        listener.onMapIdle();
        // Any one of the three flags is enough; the availability check comes last, so it is only
        // asked when a geocode is wanted.
        boolean geocode = canGeocodeFromMapPosition || canGeocodeFromCurrentPosition || cityChanged;
        if (geocode && GeocodingManager.getInstance().isAvailable(true)) {
            geocodeCentre();
        }
    }

    @Override
    public void onSurfaceTouched() {
        if (listener != null) listener.onMapTouched();
    }

    @Override
    public void onMarkerTapped(int id) {
        // Taps resolve through the keys of the latest rebuild; an unknown key, such as the
        // location marker's 0, is ignored.
        MapItem item = items.get(id);
        if (item != null && listener != null) listener.onMapItemClick(item);
    }

    /**
     * Geocodes the camera centre through the company server into the address that moving selects, keeps
     * it in the order and as the geocoding result, and tells the listener (also when no address is near).
     */
    private void geocodeCentre() {
        // The type and centre are captured now, so changing the type while the request runs does
        // not redirect the result.
        final AddressType type = addressTypeToSelectByMoving;
        final double latitude = surface.getCameraLatitude();
        final double longitude = surface.getCameraLongitude();
        // Cleared when the geocode starts, not when it succeeds, so after a failure the next idle
        // geocodes only if another flag allows it.
        cityChanged = false;
        if (geocoding != null) geocoding.dispose();
        // The request runs on the io scheduler and its outcome is delivered on the main thread,
        // where the order and the surface are touched.
        geocoding = GeoProvider.getInstance().geocode(latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> onGeocoded(type, address), error -> {
                    // A failure is logged and still reported as finished, so the listener's wait
                    // ends the same way as on success.
                    DataStore.getInstance().logError(error);
                    if (listener != null) listener.onGeocodingFinished();
                }, () -> {
                    // No address near the position: the order keeps its address.
                    if (listener != null) listener.onGeocodingFinished();
                });
    }

    private void onGeocoded(AddressType type, AddressBeforeCreating address) {
        NewsRouter router = NewsRouter.getInstance();
        UncreatedOrder order = router.getUncreatedOrder();
        // Only ARRIVAL writes the destination; every other type, DEPARTURE included, replaces the
        // departure.
        if (type == AddressType.ARRIVAL) {
            order.setDestinationAddress(address);
        } else {
            order.setDepartureAddress(address);
        }
        // Saved before updateMarkers, which reads the addresses back from the router.
        router.saveUncreatedOrder(order);
        if (listener instanceof fi.CityChangeListener) ((fi.CityChangeListener) listener).onAddressChanged(type, address.getAddress());
        GeocodingManager.getInstance().setResult(address);
        // A camera already at the address stays, so its geocoding is not asked for again.
        if (needToAnimateAfterGeocoding && address.withCoordinates() && (address.getLatitude() != surface.getCameraLatitude()
                || address.getLongitude() != surface.getCameraLongitude())) {
            // Moved without animation; the exact double comparison means any difference at all,
            // however small, triggers the move.
            surface.moveTo(address.getLatitude(), address.getLongitude(), false);
        }
        updateMarkers();
        if (listener != null) listener.onGeocodingFinished();
    }

    private AddressBeforeCreating addressOf(AddressType type) {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        // Every type other than DEPARTURE resolves to a destination.
        if (type == AddressType.DEPARTURE) return order.getDepartureAddress();
        int count = order.getDestinationAddressesCount();
        int index = NewsRouter.getInstance().getSelectedDestinationIndex();
        // An index outside 0..count-1 falls back to the last destination: with 3 destinations,
        // index 1 gives the second and index -1 or 5 gives the third; with none the result is
        // null.
        return count == 0 ? null : order.getDestinationAddressAtIndex(index >= 0 && index < count ? index : count - 1);
    }

    private void addAddressMarkers(List<MapSurfaceView.Marker> markers) {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure != null && departure.withCoordinates()) {
            add(markers, ID_DEPARTURE, departure.getLatitude(), departure.getLongitude(), Color.rgb(0x43, 0xA0, 0x47));
        }
        int count = order.getDestinationAddressesCount();
        for (int i = 0; i < count; i++) {
            AddressBeforeCreating address = order.getDestinationAddressAtIndex(i);
            if (address != null && address.withCoordinates()) {
                // last is judged by index, not by drawn markers: with 3 destinations, indices 0
                // and 1 get ID_STOP and 2 gets ID_ARRIVAL, so if index 2 lacks coordinates no
                // arrival marker is drawn.
                boolean last = i == count - 1;
                add(markers, last ? ID_ARRIVAL : ID_STOP, address.getLatitude(), address.getLongitude(),
                        last ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x8E, 0x24, 0xAA));
            }
        }
    }

    private void add(List<MapSurfaceView.Marker> markers, int id, double latitude, double longitude, int color) {
        add(markers, new MapItem(id, new LatLng(latitude, longitude)), color);
    }

    /**
     * The surface reports a tap under the marker's own key, as several markers share one id.
     */
    private void add(List<MapSurfaceView.Marker> markers, MapItem item, int color) {
        // Keys run 1, 2, 3... within one rebuild because items was cleared first, so they depend
        // only on the order markers are added.
        int key = items.size() + 1;
        items.put(key, item);
        markers.add(new MapSurfaceView.Marker(key, item.getPosition().latitude, item.getPosition().longitude, color));
    }

    private List<double[]> routePoints() {
        List<double[]> points = new ArrayList<>();
        MapGeoPosition[] positions = NewsRouter.getInstance().getRoutePositions();
        // A null array gives an empty list, and null or coordinate-less positions are dropped, so
        // the list may be shorter than the array.
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position != null && position.withCoordinates()) {
                    points.add(new double[]{position.getLatitude(), position.getLongitude()});
                }
            }
        }
        return points;
    }
}

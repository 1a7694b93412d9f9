/*
 * Keeps the latest list of road events for the current city and adds the events the client
 * reports. reload fetches on the io scheduler and subscribes itself, replacing the list on
 * success. reportRoadEvent returns a Completable that does nothing until subscribed, then sends
 * the event and appends the server's copy. Both convert server records the same way and publish by
 * swapping in a new list.
 */
package roadevents;

import java.util.ArrayList;
import java.util.List;

import cities.CityProvider;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import roadeventtypes.RoadEventTypesManager;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.CompanyServer;
import storage.DataStore;

/**
 * Road events (accidents, road works …) that drivers and clients reported in the current city.
 */
public class RoadEventsManager {
    private static RoadEventsManager instance;

    /**
     * The list is replaced whole rather than changed in place, and the field is volatile, so
     * readers get a complete list.
     */
    private volatile List<RoadEvent> roadEvents = new ArrayList<>();

    public static synchronized RoadEventsManager getInstance() {
        if (instance == null) {
            instance = new RoadEventsManager();
        }
        return instance;
    }

    /**
     * Road events are shown when the company has road event types.
     */
    public boolean isEnabled() {
        return RoadEventTypesManager.getInstance().isEnabled();
    }

    /**
     * The events loaded last; empty before the first load.
     */
    public List<RoadEvent> getRoadEvents() {
        // Returns the stored list itself, not a copy.
        return roadEvents;
    }

    /**
     * Reports an event of the named type at the position, in the background. It completes once
     * the server kept the event and it is among getRoadEvents.
     */
    public Completable reportRoadEvent(String typeName, MapGeoPosition position, String comment) {
        return Completable.fromAction(() -> {
            CompanyServer.RoadEventData event = CompanyServer.getInstance().reportRoadEvent(typeName,
                    position.getLatitude(), position.getLongitude(), comment);
            // Copies, appends and then swaps, so a reader holding the old list never sees it
            // change.
            List<RoadEvent> events = new ArrayList<>(roadEvents);
            // Ids and type ids are narrowed to int by cast, so values beyond the int range wrap.
            events.add(new RoadEvent((int) event.id, (int) event.typeId, event.comment, event.latitude, event.longitude));
            roadEvents = events;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Loads the current city's events in the background.
     */
    public void reload() {
        Single.fromCallable(() -> {
            List<RoadEvent> events = new ArrayList<>();
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            // Without a current city the result is an empty list, which still replaces the loaded
            // events.
            if (city != null) {
                for (CompanyServer.RoadEventData event : CompanyServer.getInstance().roadEvents(city.getGeoObjectId())) {
                    events.add(new RoadEvent((int) event.id, (int) event.typeId, event.comment, event.latitude, event.longitude));
                }
            }
            return events;
        }).subscribeOn(Schedulers.io()).subscribe(events -> roadEvents = events, DataStore.getInstance()::logError);
    }
}

/*
 * Loads the free crews of the current city from the company server, keeps the last list for
 * lookups, and keeps the set of crews the client picked. getRefreshSignal drives the loading: a
 * timer tick every ten seconds and explicit requests merge into one stream, and each signal runs
 * observeCrews in turn, so loads never overlap. Each successful load replaces the stored list and
 * notes whether any crews have been seen. The state is held in plain fields without locking.
 */
package crews;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cities.CityProvider;
import crewtypes.CrewTypesProvider;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;

/**
 * The free crews around in the current city, as the company server reports them, and the crews
 * the client picked on the map.
 */
public class CrewsProvider {
    /** Crews move: the list is asked for again this often. */
    private static final long REFRESH_SECONDS = 10;

    private static CrewsProvider instance;

    /**
     * Carries explicit reload requests into getRefreshSignal; a PublishSubject keeps nothing, so a
     * request made while nobody subscribes is lost.
     */
    private final PublishSubject<Boolean> requests = PublishSubject.create();
    /**
     * Keeps insertion order and has no duplicates, so picking the same crew twice counts once.
     */
    private final Set<Integer> selection = new LinkedHashSet<>();
    /**
     * Replaced by each load, not changed in place; starts empty.
     */
    private List<CrewInfo> crews = new ArrayList<>();
    private boolean loaded;
    /**
     * Combined by OR, so once a load returns crews this stays true even when later loads come back
     * empty.
     */
    private boolean crewsSeen;

    public static synchronized CrewsProvider getInstance() {
        if (instance == null) {
            instance = new CrewsProvider();
        }
        return instance;
    }

    /**
     * Crews are shown once the city is known, since the server reports crews per city.
     */
    public boolean isEnabled() {
        // Uses getCurrentCity, so a saved or default city counts as known.
        return CityProvider.getInstance().getCurrentCity() != null;
    }

    /**
     * The crew types of the current city, each time they are loaded from the server.
     */
    public Flowable<List<CrewType>> observeCrewTypes() {
        // Follows each reload in CrewTypesProvider; LATEST drops lists in between when the
        // subscriber is slow.
        return CrewTypesProvider.getInstance().observeReloads().map(ListCrewTypes::getCrewTypes).toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * Loads the free crews of the current city: of every type on the pre-screen, else of the
     * selected type.
     */
    public Single<List<CrewInfo>> observeCrews() {
        return Single.fromCallable(() -> {
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            CrewTypesProvider types = CrewTypesProvider.getInstance();
            CrewType selected = types.getSelectedCrewType();
            // null asks the server for every type; pre-screen mode or no selection gives null,
            // otherwise the selected type's id is sent, e.g. type 3 selected outside the
            // pre-screen sends 3.
            Integer typeId = types.isPreScreenCrewsEnabled() || selected == null ? null : selected.getCrewTypeId();
            List<CrewInfo> found = new ArrayList<>();
            // Without a city the load succeeds with an empty list instead of failing.
            if (city != null) {
                for (CompanyServer.Crew crew : CompanyServer.getInstance().crews(city.getGeoObjectId(), typeId)) {
                    // The crew id is narrowed to int, and the label is the car and the number
                    // joined by a space.
                    found.add(new CrewInfo((int) crew.id, crew.crewTypeId, crew.car + " " + crew.number,
                            crew.latitude, crew.longitude));
                }
            }
            return found;
        }).doOnSuccess(list -> {
            crews = list;
            crewsSeen |= !list.isEmpty();
        });
    }

    /**
     * The crews at once, again every {@value #REFRESH_SECONDS} s, and when crews are requested.
     */
    public Flowable<List<CrewInfo>> getRefreshSignal() {
        // interval with an initial delay of 0 fires at once and then every REFRESH_SECONDS.
        // onBackpressureLatest keeps only the newest signal while a load runs, and concatMapSingle
        // starts the next load only after the current one ends. A failing load ends the whole
        // stream with that error.
        return Flowable.merge(Flowable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS).map(tick -> Boolean.TRUE),
                requests.toFlowable(BackpressureStrategy.LATEST))
                .onBackpressureLatest()
                .concatMapSingle(request -> observeCrews());
    }

    /**
     * Asks for the crews again now (after an order is created, the crews around have changed).
     */
    public void setCrewsRequested(boolean requested) {
        // Passing false does nothing; a request cannot be taken back.
        if (requested) {
            requests.onNext(Boolean.TRUE);
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Crews were loaded and some type had crews: a type without crews (the last one asked for may
     * be such) does not stop the crews of the others.
     */
    public boolean hasCrews() {
        // Both conditions must hold: the flag from setLoaded, and at least one non-empty load so
        // far.
        return loaded && crewsSeen;
    }

    public List<CrewInfo> getCrews() {
        return crews;
    }

    public CrewInfo getCrew(int crewId) {
        // A linear search of the last loaded list; returns null when the crew is not in it, e.g.
        // after it dropped out of a later load.
        for (CrewInfo crew : crews) {
            if (crew.getCrewId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    /**
     * Adds a crew the client picked on the map to the selection.
     */
    public void selectCrew(int crewId) {
        // Not checked against the loaded crews, so the id does not need to be in the current list.
        selection.add(crewId);
    }

    public int getSelectionCount() {
        return selection.size();
    }

    public void clearSelection() {
        selection.clear();
    }
}

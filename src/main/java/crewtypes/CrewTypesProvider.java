/*
 * Loads the crew types served in the current city from the company server and keeps that list
 * together with the client's selected type, in one lazily created instance. loadCrewTypes builds a
 * Single that maps each server record to a CrewType. On success, apply stores the list and
 * reconciles the selection, and only then is the list emitted to observeReloads. The fields
 * crewTypes, selectedCrewType and cityChanging are shared by every method. beginCityChange has to
 * be called before the load it should affect. Selection changes are pushed as (previous id, new
 * id) pairs through observeCrewTypePair.
 */
package crewtypes;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import cities.CityProvider;
import clientinfo.ClientInfoProvider;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.CompanyServer;
import storage.DataStore;
import transport.RouteTransportManager;

/**
 * The crew types the company serves in the current city, loaded from the company server, and the
 * one the client selected.
 */
public class CrewTypesProvider {
    /** The id that stands for "the client's default crew type" in a selection pair. */
    public static final int DEFAULT_CREW_TYPE_ID = -100;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CrewTypesProvider instance;

    /**
     * A PublishSubject, so a subscriber hears only the changes made after it subscribed, never the
     * current selection.
     */
    private final PublishSubject<Pair<Integer, Integer>> selectionChanges = PublishSubject.create();
    /**
     * Emits after apply has run, so an observer that reads getSelectedCrewType already sees the
     * reconciled selection.
     */
    private final PublishSubject<ListCrewTypes> reloads = PublishSubject.create();
    /**
     * Null until the first load succeeds; every reader treats null as an empty list.
     */
    private ListCrewTypes crewTypes;
    private CrewType selectedCrewType;
    /**
     * Set by beginCityChange and cleared by the next apply, so it affects exactly one completed
     * load.
     */
    private boolean cityChanging;
    private boolean preScreenCrewsEnabled;

    public static synchronized CrewTypesProvider getInstance() {
        if (instance == null) {
            instance = new CrewTypesProvider();
        }
        return instance;
    }

    /**
     * Loads the crew types of the current city; the selection is kept if the type is still
     * served, otherwise (and always after a city change) it falls back to the client's default.
     */
    public Single<ListCrewTypes> loadCrewTypes() {
        // Nothing runs until the Single is subscribed; the server call then runs on the
        // subscriber's scheduler, which reloadCrewTypes sets to io.
        return Single.fromCallable(() -> {
            CityInfo city = CityProvider.getInstance().getCurrentCity();
            List<CrewType> types = new ArrayList<>();
            // With no current city the list stays empty, and apply then selects the default of an
            // empty list, which is null.
            if (city != null) {
                for (CompanyServer.CrewTypeData data : CompanyServer.getInstance().crewTypes(city.getGeoObjectId())) {
                    // The kind string becomes four flags, and any other kind leaves all four
                    // false, so the type counts as usual. The agreement flag is true only when an
                    // agreement URL was sent.
                    types.add(new CrewType(data.id, data.name, data.hidden, data.superGroup, "bus".equals(data.kind),
                            "delivery".equals(data.kind), "partner".equals(data.kind), "special".equals(data.kind),
                            data.auction, data.agreementUrl != null, data.agreementUrl));
                }
            }
            // The two doOnSuccess steps run in order: apply stores the list and the selection
            // first, then reloads emits it.
            return new ListCrewTypes(types);
        }).doOnSuccess(this::apply).doOnSuccess(reloads::onNext);
    }

    /**
     * Each list of crew types as it loads.
     */
    public Observable<ListCrewTypes> observeReloads() {
        return reloads;
    }

    private synchronized void apply(ListCrewTypes loaded) {
        crewTypes = loaded;
        CrewType previous = selectedCrewType;
        // The previous type is looked up by id in the new list, so kept is the new object.
        // Example: previous id 5 and the new list holds id 5, so that entry is kept. During a city
        // change kept is always null.
        CrewType kept = previous != null && !cityChanging ? findCrewType(previous.getCrewTypeId()) : null;
        // Cleared before branching, so only this one load drops the selection.
        cityChanging = false;
        if (kept != null) {
            selectedCrewType = kept;
        } else {
            // Null when the new list has no visible type.
            selectedCrewType = getDefaultCrewType(ClientInfoProvider.getInstance().getClientInfo());
            if (previous != null) {
                // No pair is emitted on the first load (no previous selection), nor when the
                // previous type is still served.
                selectionChanges.onNext(new Pair<>(previous.getCrewTypeId(), DEFAULT_CREW_TYPE_ID));
            }
        }
    }

    /**
     * Reloads the crew types in the background.
     */
    public void reloadCrewTypes() {
        // The result is ignored because apply has already stored it; only errors are handled, and
        // they are logged.
        loadCrewTypes().subscribeOn(Schedulers.io()).subscribe(types -> { }, DataStore.getInstance()::logError);
    }

    /**
     * The city is changing: the next load drops the selection.
     */
    public void beginCityChange() {
        // Read and reset in apply, so it applies to the first load that completes after this call.
        cityChanging = true;
    }

    public ListCrewTypes getCrewTypes() {
        return crewTypes;
    }

    /**
     * Builds a new list on each call, without the hidden types; the list is empty before the first
     * load.
     */
    public List<CrewType> getVisibleCrewTypes() {
        List<CrewType> visible = new ArrayList<>();
        if (crewTypes != null) {
            for (CrewType type : crewTypes.getCrewTypes()) {
                if (!type.isHidden()) {
                    visible.add(type);
                }
            }
        }
        return visible;
    }

    /**
     * Returns null for a null id or when nothing is loaded; with duplicate ids the first match
     * wins.
     */
    public CrewType findCrewType(Integer crewTypeId) {
        if (crewTypes != null && crewTypeId != null) {
            for (CrewType type : crewTypes.getCrewTypes()) {
                if (crewTypeId.equals(type.getCrewTypeId())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * The first visible usual type; with none, the first bus type if the client rides route
     * transport; else the first visible type.
     */
    public CrewType getDefaultCrewType(ClientInfo info) {
        // Hidden types are never chosen as the default.
        List<CrewType> visible = getVisibleCrewTypes();
        for (CrewType type : visible) {
            if (isUsual(type)) {
                return type;
            }
        }
        if (info != null && info.isUseRouteTransport()) {
            CrewType bus = getRouteTransportCrewType();
            if (bus != null) {
                return bus;
            }
        }
        // Example: the visible types are [bus A, special B] and the client does not ride route
        // transport; neither is usual, so A, the first visible type, is returned.
        return visible.isEmpty() ? null : visible.get(0);
    }

    /**
     * The bus type that route transport orders use.
     */
    public CrewType getRouteTransportCrewType() {
        // Only visible types count, so a hidden bus type is never used for route transport.
        for (CrewType type : getVisibleCrewTypes()) {
            if (type.isBusType()) {
                return type;
            }
        }
        return null;
    }

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    public void setSelectedCrewType(CrewType crewType) {
        CrewType previous = selectedCrewType;
        selectedCrewType = crewType;
        // No pair is emitted when either side is null or the ids are equal; setting null clears
        // the selection silently.
        if (previous != null && crewType != null && !previous.getCrewTypeId().equals(crewType.getCrewTypeId())) {
            selectionChanges.onNext(new Pair<>(previous.getCrewTypeId(), crewType.getCrewTypeId()));
        }
    }

    /**
     * Pairs of (previous crew type id, new crew type id) for each change of the selection; the new
     * id is {@link #DEFAULT_CREW_TYPE_ID} when the selection fell back to the client's default.
     */
    public Observable<Pair<Integer, Integer>> observeCrewTypePair() {
        return selectionChanges;
    }

    /**
     * The city serves one crew type only, and it is hidden: the client has nothing to choose.
     */
    public boolean isCrewChoiceHidden() {
        List<CrewType> types = crewTypes != null ? crewTypes.getCrewTypes() : null;
        // True only for a list of exactly one hidden type. Example: two types, one of them hidden,
        // gives false.
        return types != null && types.size() == 1 && types.get(0).isHidden();
    }

    /**
     * Selects the hidden type of a city that serves only that one.
     */
    public void selectHiddenCrewType() {
        // Selects the first hidden type in list order and does nothing when there is none; the
        // change goes through setSelectedCrewType, so a pair is emitted.
        if (crewTypes != null) {
            for (CrewType type : crewTypes.getCrewTypes()) {
                if (type.isHidden()) {
                    setSelectedCrewType(type);
                    return;
                }
            }
        }
    }

    public boolean isBusSelected() {
        return selectedCrewType != null && selectedCrewType.isBusType();
    }

    /**
     * A bus type is selected while route transport is on: the client boards at a stop, not at an
     * address.
     */
    public boolean isStopTypeSelected() {
        // Both conditions must hold: a bus type selected while route transport is off is not a
        // stop type.
        return isBusSelected() && RouteTransportManager.getInstance().isEnabled();
    }

    public boolean isSpecialTransportEnabled() {
        for (CrewType type : getVisibleCrewTypes()) {
            if (type.isSpecialTransport()) {
                return true;
            }
        }
        return false;
    }

    public boolean isUsualTransportEnabled() {
        for (CrewType type : getVisibleCrewTypes()) {
            if (isUsual(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Usual means neither bus nor special, so delivery and partner types count as usual.
     */
    private static boolean isUsual(CrewType type) {
        return !type.isBusType() && !type.isSpecialTransport();
    }

    /**
     * Whether the pre-screen shows the crews of every type rather than of the selected one.
     */
    public boolean isPreScreenCrewsEnabled() {
        return preScreenCrewsEnabled;
    }

    public void setPreScreenCrewsEnabled(boolean enabled) {
        // Only stored here; nothing in this class reads it besides the getter.
        preScreenCrewsEnabled = enabled;
    }
}

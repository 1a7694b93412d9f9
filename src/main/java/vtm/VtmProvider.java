/*
 * Singleton that turns the server's VTM groups into VtmInfo objects with their CityInfo cities,
 * loading them on first use and caching the list for the process. Every lookup builds on
 * getVtmList. getVtmInfo finds the group that holds CityProvider's current city, and getCities
 * flattens one group or all of them. getCurrentCity and findCity search those cities. Nothing
 * reloads the cache, so later server changes are not seen.
 */
package vtm;

import java.util.ArrayList;
import java.util.List;

import cities.CityProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import server.CompanyServer;

/**
 * The company's city groups (VTM groups) and their cities, as the company server lists them.
 */
public class VtmProvider {
    private static VtmProvider instance;

    private List<VtmInfo> vtmList;

    public static synchronized VtmProvider getInstance() {
        if (instance == null) {
            instance = new VtmProvider();
        }
        return instance;
    }

    /**
     * All city groups, loaded from the server once.
     */
    public synchronized List<VtmInfo> getVtmList() {
        // A null field marks not yet loaded; if vtmGroups throws, the field stays null and the
        // next call retries, while an empty result is cached as loaded.
        if (vtmList == null) {
            List<VtmInfo> groups = new ArrayList<>();
            for (CompanyServer.VtmGroup group : CompanyServer.getInstance().vtmGroups()) {
                List<CityInfo> cities = new ArrayList<>();
                for (CompanyServer.City city : group.cities) {
                    cities.add(new CityInfo(city.id, city.name,
                            new CityInfo.CityCircle(city.latitude, city.longitude, city.radius)));
                }
                groups.add(new VtmInfo(group.name, cities));
            }
            vtmList = groups;
        }
        return vtmList;
    }

    /**
     * The group of the current city; the first group while no city is known.
     */
    public VtmInfo getVtmInfo() {
        List<VtmInfo> groups = getVtmList();
        CityInfo current = CityProvider.getInstance().getCurrentCity();
        for (VtmInfo group : groups) {
            // Membership relies on CityInfo equality with the current city; with no current city
            // the loop finds nothing, so the first group is returned, or null when there are no
            // groups.
            if (current != null && group.getCities().contains(current)) {
                return group;
            }
        }
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * The cities of the current group only, or of all groups.
     */
    public List<CityInfo> getCities(boolean currentGroupOnly) {
        List<CityInfo> cities = new ArrayList<>();
        if (currentGroupOnly) {
            VtmInfo group = getVtmInfo();
            if (group != null) {
                cities.addAll(group.getCities());
            }
        } else {
            for (VtmInfo group : getVtmList()) {
                cities.addAll(group.getCities());
            }
        }
        return cities;
    }

    /**
     * The city the client works in: the current city, else the first city of the first group.
     */
    public CityInfo getCurrentCity() {
        CityInfo current = CityProvider.getInstance().getCurrentCity();
        if (current != null) {
            return current;
        }
        List<CityInfo> cities = getCities(false);
        // The fallback follows group order; e.g. groups [A: x, y] and [B: z] with no current city
        // give x.
        return cities.isEmpty() ? null : cities.get(0);
    }

    /**
     * The city with the id, or null.
     */
    public CityInfo findCity(long geoObjectId) {
        for (CityInfo city : getCities(false)) {
            if (city.getGeoObjectId() == geoObjectId) {
                return city;
            }
        }
        return null;
    }
}

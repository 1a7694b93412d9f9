/*
 * Pairs the group name with its city list. The list is stored and returned as the same reference,
 * so if it is mutable, changes made through either side show in both.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import java.util.List;

/**
 * A group of cities served by the same company (VTM group), as the company server lists it.
 */
public class VtmInfo {
    private final String name;
    private final List<CityInfo> cities;

    public VtmInfo(String name, List<CityInfo> cities) {
        this.name = name;
        this.cities = cities;
    }

    public String getName() {
        return name;
    }

    public List<CityInfo> getCities() {
        return cities;
    }
}

/*
 * Wraps the list it is given without copying or checking it. A null stays null, and changes to
 * that list, made by the caller or through getCrewTypes, show through.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

/**
 * The crew types the company server offers in the current city, in the server's order.
 */
public class ListCrewTypes {
    private final List<CrewType> crewTypes;

    public ListCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}

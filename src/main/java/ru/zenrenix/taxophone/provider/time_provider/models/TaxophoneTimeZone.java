/*
 * Wraps a time zone id string as an unchangeable value; the id is stored as given, without any
 * check.
 */
package ru.zenrenix.taxophone.provider.time_provider.models;

/**
 * The time zone the company works in, by its tz database id (for example "Europe/Moscow").
 */
public class TaxophoneTimeZone {
    private final String id;

    public TaxophoneTimeZone(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

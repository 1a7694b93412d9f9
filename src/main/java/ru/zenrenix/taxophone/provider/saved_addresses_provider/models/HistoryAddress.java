/*
 * Holds one past address with its coordinates and use count as an unchangeable value.
 * UsageComparator orders a list of these so that the most used addresses come first.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.models;

import java.util.Comparator;

/**
 * An address the client ordered from or to before, with how many orders used it.
 */
public class HistoryAddress {
    /**
     * Puts the most used addresses first.
     */
    public static class UsageComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress first, HistoryAddress second) {
            // The arguments are swapped so the sort runs highest count first. Integer.compare also
            // avoids the overflow a subtraction could hit. For example, first=7 and second=3 give
            // compare(3, 7) = -1, so the address used 7 times goes ahead.
            return Integer.compare(second.getUsageCount(), first.getUsageCount());
        }
    }

    /**
     * A boxed Long, so nothing here stops it from being null.
     */
    private final Long id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final int usageCount;

    public HistoryAddress(Long id, String name, double latitude, double longitude, int usageCount) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.usageCount = usageCount;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getUsageCount() {
        return usageCount;
    }
}

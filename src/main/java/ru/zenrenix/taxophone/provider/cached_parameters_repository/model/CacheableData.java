/*
 * Base for cached server values. The receive time is fixed at construction, and the static check
 * compares it with the device clock at call time, so the answer depends on that clock.
 */
package ru.zenrenix.taxophone.provider.cached_parameters_repository.model;

/**
 * Data the app keeps between launches and takes from its cache while it is fresh enough.
 * Each value remembers when it was received from the company server.
 */
public abstract class CacheableData {
    /**
     * How long a received value stays valid: one day.
     */
    public static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    private final long timestamp;

    /**
     * @param timestamp the moment, in milliseconds since the epoch, the value was received
     */
    protected CacheableData(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True for a value that exists, was received no later than now and is younger than MAX_AGE_MILLIS.
     */
    public static boolean isCachedDataValid(CacheableData data) {
        if (data == null) {
            return false;
        }
        long age = System.currentTimeMillis() - data.getTimestamp();
        // For example, a value received an hour ago has age 3,600,000 and is valid. An age of
        // exactly 86,400,000 is not valid, and a future timestamp gives a negative age, which is
        // invalid too.
        return age >= 0 && age < MAX_AGE_MILLIS;
    }
}

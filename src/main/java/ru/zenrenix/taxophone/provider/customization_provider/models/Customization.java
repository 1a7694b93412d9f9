/*
 * Pairs the company's work status with its receive time, which CacheableData keeps so that
 * isCachedDataValid can judge freshness. The status is fixed at construction and not checked, so
 * it may be null.
 */
package ru.zenrenix.taxophone.provider.customization_provider.models;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The company's settings for the app, as the company server sends them.
 */
public class Customization extends CacheableData {
    /**
     * Whether the company takes orders through the app at the moment.
     */
    public enum WorkStatus {
        Ok,
        Unavailable
    }

    private final WorkStatus workStatus;

    public Customization(WorkStatus workStatus, long timestamp) {
        super(timestamp);
        this.workStatus = workStatus;
    }

    public WorkStatus getWorkStatus() {
        return workStatus;
    }
}

/*
 * Adds the company name to CacheableData and passes the receive time up through super(timestamp),
 * so the name travels with the moment it was received.
 */
package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi company's data together with the moment it was received.
 */
public class TaxiCompanyTimestamped extends CacheableData {
    private final String name;

    public TaxiCompanyTimestamped(String name, long timestamp) {
        super(timestamp);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

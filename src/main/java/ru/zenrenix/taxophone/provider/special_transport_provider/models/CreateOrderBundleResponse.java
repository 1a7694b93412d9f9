/*
 * Holds a single unchangeable value, the id of the newly created bundle; nothing else from the
 * answer is kept.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * The company server's answer to a created bundle of special transport orders.
 */
public class CreateOrderBundleResponse {
    private final long bundleId;

    public CreateOrderBundleResponse(long bundleId) {
        this.bundleId = bundleId;
    }

    public long getBundleId() {
        return bundleId;
    }
}

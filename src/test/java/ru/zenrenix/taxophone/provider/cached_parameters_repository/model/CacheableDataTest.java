/*
 * Checks CacheableData.isCachedDataValid against the receive time of a Customization. Data that is
 * new or just under MAX_AGE_MILLIS old passes. Null data, data older than the limit, and data
 * stamped in the future fail.
 */
package ru.zenrenix.taxophone.provider.cached_parameters_repository.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

public class CacheableDataTest {
    /**
     * A negative millis stamps the data after now, as the future case does with -60_000.
     */
    private static Customization receivedAgo(long millis) {
        return new Customization(Customization.WorkStatus.Ok, System.currentTimeMillis() - millis);
    }

    @Test
    public void dataIsValidUntilItIsADayOld() {
        assertTrue(CacheableData.isCachedDataValid(receivedAgo(0)));
        // The minute of slack stops the limit from being crossed while the test runs.
        assertTrue(CacheableData.isCachedDataValid(receivedAgo(CacheableData.MAX_AGE_MILLIS - 60_000)));
        assertFalse(CacheableData.isCachedDataValid(receivedAgo(CacheableData.MAX_AGE_MILLIS + 1)));
    }

    @Test
    public void missingDataOrDataFromTheFutureIsNotValid() {
        assertFalse(CacheableData.isCachedDataValid(null));
        assertFalse(CacheableData.isCachedDataValid(receivedAgo(-60_000)));
    }
}

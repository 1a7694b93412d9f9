/*
 * Tests a collection for emptiness and treats null the same as empty, so callers need no separate
 * null check.
 */
package qh;

import java.util.Collection;

public class CollectionUtils {
    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

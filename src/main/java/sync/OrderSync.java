/*
 * Singleton holding a one-shot refresh flag: setNeedsRefresh raises or lowers it, and
 * takeRefreshRequest reads and clears it under the instance lock.
 */
package sync;

/**
 * Syncing the client's orders with the server: a refresh is needed after the crew selection
 * changed. The orders poll (NewsRouter.observeOrders) takes the request on its next run.
 */
public class OrderSync {
    private static OrderSync instance;

    private boolean needsRefresh;

    public static synchronized OrderSync getInstance() {
        if (instance == null) {
            instance = new OrderSync();
        }
        return instance;
    }

    public synchronized void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Takes a pending refresh request: true once per request.
     */
    public synchronized boolean takeRefreshRequest() {
        // Reading and clearing under one lock means two callers never both see the same request;
        // after one setNeedsRefresh(true), the first take returns true and the next returns false.
        boolean requested = needsRefresh;
        needsRefresh = false;
        return requested;
    }
}

/*
 * Tracks the active bundle id and two flags about its status screen, all guarded by the
 * singleton's monitor. setActiveBundle resets the flags only when the id really changes, so
 * passing the same id again leaves them as they were set.
 */
package bundles;

/**
 * The client's bundle of special transport orders and whether its status screen is due.
 */
public class BundlesManager {
    private static BundlesManager instance;

    private long activeBundleId;
    private boolean statusPending;
    private boolean statusShown;

    public static synchronized BundlesManager getInstance() {
        if (instance == null) {
            instance = new BundlesManager();
        }
        return instance;
    }

    /**
     * A newly loaded bundle makes its status screen pending until it has been shown.
     */
    public synchronized void setActiveBundle(long bundleId) {
        // Example: going from 0 to 42 marks the status pending and not shown; going from 42 to 0
        // clears pending; passing 42 twice changes nothing.
        if (bundleId != activeBundleId) {
            statusShown = false;
            statusPending = bundleId > 0;
        }
        activeBundleId = bundleId;
    }

    public synchronized boolean isBundleActive() {
        // Ids above zero count as a bundle; 0, the starting value, means there is none.
        return activeBundleId > 0;
    }

    public synchronized void setStatusPending(boolean pending) {
        statusPending = pending;
    }

    public synchronized void setStatusShown(boolean shown) {
        statusShown = shown;
    }
}

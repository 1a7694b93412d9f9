/*
 * Singleton holding the special transport flag; isBottomPanelForced combines it with
 * BundlesManager's active-bundle check, so the panel is forced only when both hold.
 */
package uistate;

import bundles.BundlesManager;

/**
 * The main screen's mode: special transport or the usual taxi.
 */
public class MainScreenState {
    private static MainScreenState instance;

    private boolean specialTransportMode;

    public static synchronized MainScreenState getInstance() {
        if (instance == null) {
            instance = new MainScreenState();
        }
        return instance;
    }

    public boolean isSpecialTransportMode() {
        return specialTransportMode;
    }

    public void setSpecialTransportMode(boolean specialTransportMode) {
        this.specialTransportMode = specialTransportMode;
    }

    /**
     * The bottom panel stays open while a special transport bundle is active.
     */
    public boolean isBottomPanelForced() {
        // Short-circuits: with special mode off, BundlesManager is never consulted.
        return specialTransportMode && BundlesManager.getInstance().isBundleActive();
    }
}

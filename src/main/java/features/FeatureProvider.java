/*
 * Answers which main screen features are on, in one lazily created instance. isEnabled and
 * isCrewsOnMapEnabled both read CrewsProvider on every call, so they follow it without caching.
 * The bottom container and orders panel answers are fixed constants. Special mode is read from
 * MainScreenState on every call.
 */
package features;

import crews.CrewsProvider;
import uistate.MainScreenState;

/**
 * The main screen's features and which of them are on.
 */
public class FeatureProvider {
    private static FeatureProvider instance;

    /** The main screen's bottom container (order and route info) is part of this build. */
    private final boolean bottomContainerEnabled = true;
    /** The orders panel hides while there is nothing in it. */
    private final boolean ordersPanelAlwaysVisible = false;

    public static synchronized FeatureProvider getInstance() {
        if (instance == null) {
            instance = new FeatureProvider();
        }
        return instance;
    }

    /**
     * The main screen's features are on while the crews around can be shown.
     */
    public boolean isEnabled() {
        // Same source as isCrewsOnMapEnabled, so the two answers always agree.
        return CrewsProvider.getInstance().isEnabled();
    }

    public boolean isBottomContainerEnabled() {
        return bottomContainerEnabled;
    }

    /**
     * Crews are drawn on the map when the crews provider serves them.
     */
    public boolean isCrewsOnMapEnabled() {
        return CrewsProvider.getInstance().isEnabled();
    }

    public boolean isOrdersPanelAlwaysVisible() {
        return ordersPanelAlwaysVisible;
    }

    /**
     * Special mode: the screen shows special transport.
     */
    public boolean isSpecialModeEnabled() {
        return MainScreenState.getInstance().isSpecialTransportMode();
    }
}

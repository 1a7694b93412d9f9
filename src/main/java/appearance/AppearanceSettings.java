/*
 * Answers two main-screen questions: whether the address is locked, worked out live from
 * CityProvider, and whether the pin is animated, a constant.
 */
package appearance;

import cities.CityProvider;

/**
 * How the main screen looks and behaves.
 */
public class AppearanceSettings {
    private static AppearanceSettings instance;

    /**
     * Fixed at true; nothing in this class changes it.
     */
    private final boolean pinAnimated = true;

    public static synchronized AppearanceSettings getInstance() {
        if (instance == null) {
            instance = new AppearanceSettings();
        }
        return instance;
    }

    /**
     * The departure address cannot be changed by moving the map until a city is known.
     */
    public boolean isAddressLocked() {
        // getCurrentCity falls back to the saved city and then the default city, so the lock holds
        // only while none of these is known.
        return CityProvider.getInstance().getCurrentCity() == null;
    }

    /**
     * Whether the pin rises and falls with an animation.
     */
    public boolean isPinAnimated() {
        return pinAnimated;
    }
}

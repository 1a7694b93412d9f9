/*
 * Lazily created singleton with no state of its own: startup counts as complete exactly when
 * CityProvider reports a current city.
 */
package startup;

import cities.CityProvider;

/**
 * The app's startup: complete once the city the app works in is known.
 */
public class StartupState {
    private static StartupState instance;

    public static synchronized StartupState getInstance() {
        if (instance == null) {
            instance = new StartupState();
        }
        return instance;
    }

    public boolean isCompleted() {
        return CityProvider.getInstance().getCurrentCity() != null;
    }
}

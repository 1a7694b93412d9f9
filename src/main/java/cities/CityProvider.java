/*
 * Keeps the current city, a fallback default city, and whether the client chose the city.
 * getCurrentCity restores a client-selected city from SharedPreferences, looking the saved id up
 * through VtmProvider, whenever it finds none in memory; saveCity writes the id and the flag back.
 * init must run before either of them touches the preferences; until then getCurrentCity answers
 * only from memory.
 */
package cities;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import vtm.VtmProvider;

/**
 * The city the client orders in. The city the client selected is saved in SharedPreferences, so
 * it is the current city again after a restart.
 */
public class CityProvider {
    private static final String PREFS = "city";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_SELECTED = "selected";

    private static CityProvider instance;
    private static Context appContext;

    private CityInfo currentCity;
    private CityInfo defaultCity;
    private boolean citySelected;

    public static synchronized CityProvider getInstance() {
        if (instance == null) {
            instance = new CityProvider();
        }
        return instance;
    }

    /**
     * Keeps the application context for the preferences; called by the base activity's onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The current city; before one is set, the saved city if the client had selected it, else the
     * default city.
     */
    public CityInfo getCurrentCity() {
        // The restore is tried on every call while currentCity is null, so it can succeed later
        // once VtmProvider knows the city.
        if (currentCity == null && appContext != null) {
            SharedPreferences prefs = prefs();
            // A city saved without the selected flag is not restored; the default city is returned
            // instead.
            if (prefs.getBoolean(KEY_SELECTED, false) && prefs.contains(KEY_CITY_ID)) {
                // The 0 fallback is not used here because contains was checked first; findCity can
                // still return null for an id it does not know.
                currentCity = VtmProvider.getInstance().findCity(prefs.getLong(KEY_CITY_ID, 0));
                // citySelected follows whether the lookup worked, so a failed restore is not saved
                // as selected later.
                citySelected = currentCity != null;
            }
        }
        // Null when there is neither a current nor a default city, which AppearanceSettings and
        // CrewsProvider read as no city.
        return currentCity != null ? currentCity : defaultCity;
    }

    public void setCurrentCity(CityInfo city) {
        currentCity = city;
    }

    public void setDefaultCity(CityInfo city) {
        defaultCity = city;
    }

    public void setCitySelected(boolean selected) {
        citySelected = selected;
    }

    /**
     * Saves the city, and whether the client selected it, for the next start.
     */
    public void saveCity(CityInfo city) {
        if (city != null && appContext != null) {
            // citySelected is saved as it stands at this moment, so setCitySelected must be called
            // before saveCity for the flag to be recorded.
            prefs().edit().putLong(KEY_CITY_ID, city.getGeoObjectId()).putBoolean(KEY_SELECTED, citySelected).apply();
        }
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

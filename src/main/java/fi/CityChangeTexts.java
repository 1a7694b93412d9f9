/*
 * Builds the switch-city question from a string resource. init must be called before build,
 * because build reads the static context, and a null context would throw.
 */
package fi;

import android.content.Context;

import ru.zenrenix.taxophone.R;

/**
 * The texts of the question whether to switch to the city the client was found in.
 */
public class CityChangeTexts {
    private static Context context;

    /**
     * Keeps the application context the texts are read from. Called once at start.
     */
    public static void init(Context context) {
        // The application context is kept, so the static field holds no activity.
        CityChangeTexts.context = context.getApplicationContext();
    }

    /**
     * The question: the client is in newCity while currentCity is chosen; switch?
     */
    public static String build(String currentCity, String newCity) {
        // newCity is passed as the first format argument and currentCity as the second.
        return context.getString(R.string.city_change_message, newCity, currentCity);
    }
}

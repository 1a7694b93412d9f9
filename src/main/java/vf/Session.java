/*
 * Singleton reading and writing the session token in a private preferences file named "session",
 * so the token survives restarts. init must run before getToken or setToken. observeVtmInfo defers
 * VtmProvider's group lookup into a Maybe.
 */
package vf;

import android.content.Context;

import io.reactivex.Maybe;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import vtm.VtmProvider;

/**
 * The client's session: the token that authorization stored (SharedPreferences, it outlives the
 * app) and the VTM group the session works in.
 */
public class Session {
    private static final String PREFS = "session";
    private static final String KEY_TOKEN = "token";
    private static Context appContext;
    private static Session instance;

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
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
     * The session token, null before authorization.
     */
    public String getToken() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    /**
     * Stores the token that sign-in got, where getToken reads it.
     */
    public void setToken(String token) {
        // apply makes the new value visible to getToken at once and writes to disk in the
        // background; storing null removes the key, so getToken returns null again.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * The session's VTM group, when known.
     */
    public Maybe<VtmInfo> observeVtmInfo() {
        // Maybe.fromCallable completes empty when getVtmInfo returns null, as it does with no
        // groups; the lookup, which may call the server, runs only on subscription.
        return Maybe.fromCallable(() -> VtmProvider.getInstance().getVtmInfo());
    }
}

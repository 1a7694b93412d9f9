/*
 * Static setters that write AuthActivity's activityView and authScreen fields directly, storing
 * each value as given.
 */
package auth;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public abstract class AuthActivityFields {
    public static void setActivityView(AuthActivity authActivity, AuthActivityView value) {
        authActivity.activityView = value;
    }

    public static void setAuthScreen(AuthActivity authActivity, AuthScreen value) {
        authActivity.authScreen = value;
    }
}

package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import auth.AuthActivityFields;
import auth.AuthActivityView;
import auth.AuthScreen;

/**
 * Shows the auth screen, an AuthView, and hands it on as authScreen.
 */
public class AuthActivity extends AppCompatActivity {
    private static final String EXTRA_REAUTH = "reauth";
    public AuthActivityView activityView;
    public AuthScreen authScreen;
    /**
     * True when the authorization of a registered user is missing or stale.
     */
    boolean reauth;

    public static void start(Context context, boolean reauth) {
        context.startActivity(new Intent(context, AuthActivity.class).putExtra(EXTRA_REAUTH, reauth));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reauth = getIntent().getBooleanExtra(EXTRA_REAUTH, false);
        AuthView authView = new AuthView(this);
        setContentView(authView);
        AuthActivityFields.setAuthScreen(this, authView);
    }
}

/*
 * Runs a two-step sign-in. onCreate builds the AuthView and wires its button to sendCode, which
 * asks the company server for a code; on success, showCodeScreen switches to the code input and
 * rewires the same button to signIn, which trades the phone and code for a token. Each server call
 * runs on the io scheduler and reports back on the main thread, where showCodeScreen or showError
 * turns progress off. The SMS listener lives from onCreate to onDestroy.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import auth.AuthActivityFields;
import auth.AuthActivityView;
import auth.AuthScreen;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import server.CompanyServer;
import vf.Session;

/**
 * Signs the client in on its AuthView, handed on as authScreen: the phone, the code the company
 * server sends to it by SMS (filled in as it arrives), then the token for that code, stored in the
 * session. It finishes with RESULT_OK; a refusal shows the server's message.
 */
public class AuthActivity extends AppCompatActivity implements AuthActivityView {
    private static final String EXTRA_REAUTH = "reauth";
    public AuthActivityView activityView;
    public AuthScreen authScreen;
    /**
     * True when the authorization of a registered user is missing or stale.
     */
    boolean reauth;
    private String phone;

    public static void start(Context context, boolean reauth) {
        context.startActivity(new Intent(context, AuthActivity.class).putExtra(EXTRA_REAUTH, reauth));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session is set up before signIn can run, because signIn writes the token through
        // Session.getInstance().
        Session.init(this);
        reauth = getIntent().getBooleanExtra(EXTRA_REAUTH, false);
        AuthView authView = new AuthView(this);
        setContentView(authView);
        // The next line already calls authScreen, so this hand-over of authView has to come first.
        AuthActivityFields.setAuthScreen(this, authView);
        authScreen.showAuthButton(R.string.auth_send_code, true, this::sendCode);
        if (reauth) {
            showMessage(getString(R.string.auth_reauth));
        }
        // runOnUiThread keeps the view update on the main thread, whatever thread the listener is
        // called on.
        CompanyServer.getInstance().setSmsListener(code -> runOnUiThread(() -> authScreen.setConfirmationCode(code)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener means a later SMS cannot reach the destroyed screen.
        CompanyServer.getInstance().setSmsListener(null);
    }

    /**
     * An empty phone is not sent.
     */
    private void sendCode() {
        // Kept in a field because showCodeScreen and signIn use the same phone later.
        phone = authScreen.getPhone();
        if (phone.isEmpty()) {
            showMessage(getString(R.string.auth_phone_empty));
            return;
        }
        // The overlay mode blocks input until showCodeScreen or showError turns it off, so the
        // button cannot be tapped twice while the request runs.
        setProgress(true);
        Completable.fromAction(() -> CompanyServer.getInstance().requestCode(phone))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCodeScreen, this::showError);
    }

    private void showCodeScreen() {
        setProgress(false);
        // Clears any earlier hint, such as the empty-phone or reauth message.
        showMessage("");
        authScreen.showCodeScreen();
        authScreen.setCodeSendMessage(getString(R.string.auth_code_sent, phone));
        // Uses the same button as showAuthButton, so from now on a click runs signIn instead of
        // sendCode.
        authScreen.showStartButton(R.string.auth_start, true, this::signIn);
    }

    private void signIn() {
        String code = authScreen.getCode();
        setProgress(true);
        Single.fromCallable(() -> CompanyServer.getInstance().signIn(phone, code))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> {
                    // The token is stored before finishScreen, so it is already in Session when
                    // RESULT_OK is delivered.
                    Session.getInstance().setToken(token);
                    finishScreen();
                }, this::showError);
    }

    private void showError(Throwable error) {
        setProgress(false);
        showMessage(error.getMessage());
    }

    @Override
    public void showMessage(String message) {
        authScreen.setHint(message);
    }

    @Override
    public void setProgress(boolean inProgress) {
        authScreen.showCommonProgress(inProgress, AuthView.ProgressBarMode.OVERLAY);
    }

    @Override
    public void finishScreen() {
        setResult(RESULT_OK);
        finish();
    }
}

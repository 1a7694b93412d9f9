package ru.zenrenix.taxophone.ui.auth;

import static auth.AuthScreen.AuthScreenDefaults.setCityResetBlock;
import static auth.AuthScreen.AuthScreenDefaults.setCommonLoadProgress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import auth.AuthScreen;
import callbacks.AuthCallback;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainScreen;
import vf.Session;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * Counts the calls to callback, which shows whether a click reached the test's callback or a
     * default one.
     */
    private int clicks;
    private final AuthCallback callback = () -> clicks++;

    private static AuthActivity startAsMainActivityDoes(boolean reauth) {
        // A plain set-up activity stands in as the caller, so the extras come only from
        // AuthActivity.start.
        Activity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AuthActivity.start(main, reauth);
        // Launches AuthActivity with the exact intent that start produced.
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void assertShown(boolean shown, View view) {
        assertEquals(shown ? View.VISIBLE : View.GONE, view.getVisibility());
    }

    private static boolean await(BooleanSupplier done) {
        // Checks the condition before each idle, so a condition that already holds returns at
        // once. The wall-clock limit is 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); MainScreen.idle()) {
            // Returning false lets the caller's assertTrue report the timeout.
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** The last sign-in screen the main screen started, null if none. */
    private static Intent startedAuth(MainActivity main) {
        Intent auth = null;
        // Drains the whole started-activity queue and keeps the last AuthActivity start. Because
        // the queue is now empty, a later call sees only newer starts.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (new ComponentName(main, AuthActivity.class).equals(next.getComponent())) auth = next;
        }
        return auth;
    }

    /** Types the phone of the stand-in's demo client, gets the code by SMS and signs in with it. */
    private static void signIn(Intent intent) {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.auth_phone)).setText("+79000000001");
        a.findViewById(R.id.auth_button).performClick();
        EditText code = a.findViewById(R.id.auth_code);
        // The code field is filled by the SMS step. Its length of 4 marks the arrival of the code
        // before it is sent.
        assertTrue(await(() -> code.isShown() && code.length() == 4));
        a.findViewById(R.id.auth_button).performClick();
        // A successful sign-in finishes the activity with RESULT_OK and stores the token in
        // Session.
        assertTrue(await(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("demo-client-token", Session.getInstance().getToken());
    }

    /** Started without a token the main screen sends the client to sign in, and again once the token is refused. */
    @Test
    public void signsInFromTheMainScreen() {
        MainScreen.locateDevice(55.757, 37.613);
        ActivityController<MainActivity> controller = MainScreen.launch();
        MainActivity main = controller.get();
        View bonuses = main.findViewById(R.id.bonuses_button);
        // Without a token the bonuses button is gone.
        assertShown(false, bonuses);
        // Stops the main screen while the sign-in screen is in front, as on a device.
        controller.pause().stop();
        signIn(startedAuth(main));
        controller.restart().start().resume();
        // Once signed in, the resumed screen shows the bonuses button.
        assertTrue(await(bonuses::isShown));
        Session.getInstance().setToken("revoked");
        // Two stop/restart cycles with idling run the screen's checks against the refused token
        // before the started activities are read.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().start().resume();
            MainScreen.idle();
        }
        Intent reauth = startedAuth(main);
        assertTrue(reauth.getBooleanExtra("reauth", false));
        controller.pause().stop();
        signIn(reauth);
        controller.restart().start().resume();
        // Null here means the second sign-in caused no new start of the sign-in screen.
        assertNull(startedAuth(main));
    }

    /** An empty phone is not sent; an unknown phone and a wrong code show the server's refusal. */
    @Test
    public void refusalsShowTheirMessages() {
        AuthActivity a = startAsMainActivityDoes(true);
        TextView hint = a.findViewById(R.id.auth_hint);
        EditText phone = a.findViewById(R.id.auth_phone), code = a.findViewById(R.id.auth_code);
        View button = a.findViewById(R.id.auth_button);
        // Started with reauth set to true, the hint opens with the reauth text.
        assertEquals(a.getString(R.string.auth_reauth), hint.getText().toString());
        button.performClick();
        assertEquals(a.getString(R.string.auth_phone_empty), hint.getText().toString());
        // The empty phone sent no request, so the progress stays hidden.
        assertShown(false, a.findViewById(R.id.auth_progress));
        phone.setText("+79990000000");
        button.performClick();
        assertTrue(await(() -> "Unknown phone number".equals(hint.getText().toString())));
        phone.setText("+79000000002");
        button.performClick();
        assertTrue(await(() -> code.isShown() && code.length() == 4));
        // Whatever code arrived, the one sent differs from it, so it is always wrong.
        code.setText(code.getText().toString().equals("0000") ? "1111" : "0000");
        button.performClick();
        assertTrue(await(() -> "Wrong code".equals(hint.getText().toString())));
        assertFalse(a.isFinishing());
        // A refused code leaves no token saved and the screen open.
        assertNull(Session.getInstance().getToken());
    }

    @Test
    public void showsItsAuthViewAndHandsItOnAsAuthScreen() {
        AuthActivity activity = startAsMainActivityDoes(true);
        // The content view's first child is the same object as authScreen.
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), activity.authScreen);
        assertEquals(AuthView.class, activity.authScreen.getClass());
        assertEquals(true, activity.reauth);
        // The reauth field follows the flag that was passed to start, both for true and for false.
        assertEquals(false, startAsMainActivityDoes(false).reauth);
    }

    @Test
    public void setCityResetBlockDefaultsEachMaskedArgument() {
        AuthActivity activity = startAsMainActivityDoes(true);
        TextView city = activity.findViewById(R.id.auth_city_reset);
        // With mask 0 every argument is used: the text is Kazan, the view is shown, and a click
        // reaches the callback, so clicks is 1.
        setCityResetBlock(activity.authScreen, "Kazan", true, callback, 0, null);
        assertEquals("Kazan", city.getText().toString());
        assertShown(true, city);
        city.performClick();
        assertEquals(1, clicks);
        // Mask 5 sets bits 1 and 4. The text becomes empty and the click no longer reaches the
        // callback, so clicks stays 1.
        setCityResetBlock(activity.authScreen, "Kazan", true, callback, 5, null);
        assertEquals("", city.getText().toString());
        assertShown(true, city);
        city.performClick();
        assertEquals(1, clicks);
        // Mask 2 defaults only the shown flag to hidden. performClick still runs the listener, so
        // clicks becomes 2.
        setCityResetBlock(activity.authScreen, "Kazan", true, callback, 2, null);
        assertEquals("Kazan", city.getText().toString());
        assertShown(false, city);
        city.performClick();
        assertEquals(2, clicks);
    }

    @Test
    public void setCommonLoadProgressDefaultsOnlyTheModeOnBit2() {
        AuthActivity activity = startAsMainActivityDoes(true);
        View progress = activity.findViewById(R.id.auth_progress);
        View overlay = activity.findViewById(R.id.auth_overlay);
        // With mask 0 and OVERLAY both the progress and the overlay show.
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 0, null);
        assertShown(true, progress);
        assertShown(true, overlay);
        // Bit 2 replaces the OVERLAY mode, so the progress shows without the overlay.
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 2, null);
        assertShown(true, progress);
        assertShown(false, overlay);
        // Mask 5 leaves the overlay shown, so only bit 2 changes the result.
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 5, null);
        assertShown(true, overlay);
        // A false show flag hides both views.
        setCommonLoadProgress(activity.authScreen, false, AuthView.ProgressBarMode.OVERLAY, 0, null);
        assertShown(false, progress);
        assertShown(false, overlay);
    }

    @Test
    public void aNonNullLastArgumentThrowsAndShowsNothing() {
        AuthScreen screen = startAsMainActivityDoes(true).authScreen;
        View view = (View) screen;
        // A non-null last argument makes either call throw UnsupportedOperationException with the
        // message naming the function.
        assertEquals("Super calls with default arguments not supported in this target, function: setCityResetBlock",
                assertThrows(UnsupportedOperationException.class,
                        () -> setCityResetBlock(screen, "Kazan", true, callback, 0, new Object())).getMessage());
        assertEquals("Super calls with default arguments not supported in this target, function: setCommonLoadProgress",
                assertThrows(UnsupportedOperationException.class,
                        () -> setCommonLoadProgress(screen, true, AuthView.ProgressBarMode.OVERLAY, 0, "")).getMessage());
        // The throw comes before any view is changed, so both views keep their hidden state.
        assertShown(false, view.findViewById(R.id.auth_city_reset));
        assertShown(false, view.findViewById(R.id.auth_progress));
    }
}

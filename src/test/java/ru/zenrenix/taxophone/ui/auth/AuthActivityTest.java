package ru.zenrenix.taxophone.ui.auth;

import static auth.AuthScreen.AuthScreenDefaults.setCityResetBlock;
import static auth.AuthScreen.AuthScreenDefaults.setCommonLoadProgress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import auth.AuthScreen;
import callbacks.AuthCallback;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private int clicks;
    private final AuthCallback callback = () -> clicks++;

    private static AuthActivity startAsMainActivityDoes(boolean reauth) {
        Activity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AuthActivity.start(main, reauth);
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void assertShown(boolean shown, View view) {
        assertEquals(shown ? View.VISIBLE : View.GONE, view.getVisibility());
    }

    @Test
    public void showsItsAuthViewAndHandsItOnAsAuthScreen() {
        AuthActivity activity = startAsMainActivityDoes(true);
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), activity.authScreen);
        assertEquals(AuthView.class, activity.authScreen.getClass());
        assertEquals(true, activity.reauth);
        assertEquals(false, startAsMainActivityDoes(false).reauth);
    }

    @Test
    public void setCityResetBlockDefaultsEachMaskedArgument() {
        AuthActivity activity = startAsMainActivityDoes(true);
        TextView city = activity.findViewById(R.id.auth_city_reset);
        setCityResetBlock(activity.authScreen, "Kazan", true, callback, 0, null);
        assertEquals("Kazan", city.getText().toString());
        assertShown(true, city);
        city.performClick();
        assertEquals(1, clicks);
        setCityResetBlock(activity.authScreen, "Kazan", true, callback, 5, null);
        assertEquals("", city.getText().toString());
        assertShown(true, city);
        city.performClick();
        assertEquals(1, clicks);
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
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 0, null);
        assertShown(true, progress);
        assertShown(true, overlay);
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 2, null);
        assertShown(true, progress);
        assertShown(false, overlay);
        setCommonLoadProgress(activity.authScreen, true, AuthView.ProgressBarMode.OVERLAY, 5, null);
        assertShown(true, overlay);
        setCommonLoadProgress(activity.authScreen, false, AuthView.ProgressBarMode.OVERLAY, 0, null);
        assertShown(false, progress);
        assertShown(false, overlay);
    }

    @Test
    public void aNonNullLastArgumentThrowsAndShowsNothing() {
        AuthScreen screen = startAsMainActivityDoes(true).authScreen;
        View view = (View) screen;
        assertEquals("Super calls with default arguments not supported in this target, function: setCityResetBlock",
                assertThrows(UnsupportedOperationException.class,
                        () -> setCityResetBlock(screen, "Kazan", true, callback, 0, new Object())).getMessage());
        assertEquals("Super calls with default arguments not supported in this target, function: setCommonLoadProgress",
                assertThrows(UnsupportedOperationException.class,
                        () -> setCommonLoadProgress(screen, true, AuthView.ProgressBarMode.OVERLAY, 0, "")).getMessage());
        assertShown(false, view.findViewById(R.id.auth_city_reset));
        assertShown(false, view.findViewById(R.id.auth_progress));
    }
}

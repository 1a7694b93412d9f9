/*
 * Hands the opener's callback across the launch in a static field. start stores it before
 * launching, and onDestroy takes it and runs it once the screen is really finishing. Only one
 * callback is held, so a second start before the first screen closes replaces it.
 */
package ru.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The family-account screen. It shows its title; the opener hears when it closes, since the
 * family may have changed there.
 */
public class FamilyActivity extends AppCompatActivity {
    /**
     * Set by start and run once, when the screen finishes. An Intent cannot carry it, so it is
     * kept here.
     */
    private static Runnable onFamilyUpdated;

    public static void start(Context context, Runnable onFamilyUpdated) {
        FamilyActivity.onFamilyUpdated = onFamilyUpdated;
        context.startActivity(new Intent(context, FamilyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.family_title);
    }

    /**
     * A recreation (rotation) does not count as closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taken into a local, and the field is cleared before the call, so the callback runs at
        // most once. A start made from inside the callback then keeps its new callback.
        Runnable callback = onFamilyUpdated;
        if (isFinishing() && callback != null) {
            onFamilyUpdated = null;
            callback.run();
        }
    }
}

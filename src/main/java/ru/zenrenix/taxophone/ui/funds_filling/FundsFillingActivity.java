/*
 * Passes the opener's callback across the launch in a static field. start stores it, and onDestroy
 * runs it once when the screen finishes for good. A later start overwrites the field, so only the
 * last opener is told.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The screen for filling up the account. It shows its title; the opener hears when it closes,
 * since the balance may have changed there.
 */
public class FundsFillingActivity extends AppCompatActivity {
    /**
     * Set by start (null when the opener does not listen) and run once, when the screen
     * finishes. An Intent cannot carry it, so it is kept here.
     */
    private static Runnable onFundsFilled;

    public static void start(Context context, Runnable onFundsFilled) {
        FundsFillingActivity.onFundsFilled = onFundsFilled;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.funds_filling_title);
    }

    /**
     * A recreation (rotation) does not count as closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared before the call, so the callback cannot run twice, and a start made
        // from inside it keeps its new callback.
        Runnable callback = onFundsFilled;
        if (isFinishing() && callback != null) {
            onFundsFilled = null;
            callback.run();
        }
    }
}

/*
 * Keeps two static callbacks from start until the screen finishes, then runs each of them at most
 * once.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The crew-selection screen. It shows its title; when it closes, the opener's two callbacks run,
 * onClosed first.
 */
public class SelectCrewActivity extends AppCompatActivity {
    /**
     * Set by start and run once, when the screen finishes. An Intent cannot carry them, so they
     * are kept here.
     */
    private static Runnable onClosed;
    private static Runnable onDismissed;

    /**
     * A second start before the first screen finishes replaces both callbacks, so the first
     * opener's callbacks never run.
     */
    public static void start(Context context, Runnable onClosed, Runnable onDismissed) {
        SelectCrewActivity.onClosed = onClosed;
        SelectCrewActivity.onDismissed = onDismissed;
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_crew_title);
    }

    /**
     * A recreation (rotation) does not count as closing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            return;
        }
        Runnable closed = onClosed;
        Runnable dismissed = onDismissed;
        // Both fields are cleared before either callback runs, so a callback that calls start
        // again keeps the callbacks it sets.
        onClosed = null;
        onDismissed = null;
        // Either callback may be null; each is skipped on its own.
        if (closed != null) {
            closed.run();
        }
        if (dismissed != null) {
            dismissed.run();
        }
    }
}

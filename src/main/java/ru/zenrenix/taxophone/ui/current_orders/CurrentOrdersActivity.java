/*
 * Opened through start, which puts the launch source into the Intent. onCreate sets the title and
 * reads the source back into the field; it sets no content view.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The current-orders screen. It shows its title and keeps the source it was opened from.
 */
public class CurrentOrdersActivity extends AppCompatActivity {
    private static final String EXTRA_LAUNCH_SOURCE = "launch_source";
    /**
     * Where the screen was opened from, as the opener names it.
     */
    String launchSource;

    public static void start(Context context, String launchSource) {
        context.startActivity(new Intent(context, CurrentOrdersActivity.class).putExtra(EXTRA_LAUNCH_SOURCE, launchSource));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.current_orders_title);
        // getStringExtra returns null when the key is absent, for example when the screen is
        // opened with a plain Intent instead of start.
        launchSource = getIntent().getStringExtra(EXTRA_LAUNCH_SOURCE);
    }
}

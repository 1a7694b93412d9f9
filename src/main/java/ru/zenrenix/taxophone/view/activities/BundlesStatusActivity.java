/*
 * Launched through start with no extras in the Intent, so the screen needs no input; its onCreate
 * does nothing beyond the base setup and the title.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The status screen of the special-transport bundles. It shows its title.
 */
public class BundlesStatusActivity extends AppCompatActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bundles_status_title);
    }
}

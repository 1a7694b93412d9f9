/*
 * start passes the new-only flag in the Intent, and onCreate reads it back and picks one of two
 * titles from it.
 */
package ru.zenrenix.taxophone.ui.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The guides screen. Opened for the new guides only, it is titled as what is new.
 */
public class GuidesActivity extends AppCompatActivity {
    private static final String EXTRA_NEW_ONLY = "new_only";
    boolean newOnly;

    public static void start(Context context, boolean newOnly) {
        context.startActivity(new Intent(context, GuidesActivity.class).putExtra(EXTRA_NEW_ONLY, newOnly));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is missing, so a launch without start gets the general
        // guides title.
        newOnly = getIntent().getBooleanExtra(EXTRA_NEW_ONLY, false);
        setTitle(newOnly ? R.string.guides_new_title : R.string.guides_title);
    }
}

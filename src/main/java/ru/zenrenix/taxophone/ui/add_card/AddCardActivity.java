/*
 * Opened through start, which puts the activation code into the Intent. onCreate reads the code
 * back and builds a padded TextView in code, with no layout file. The view shows the code through
 * a format string, or stays blank when there is none.
 */
package ru.zenrenix.taxophone.ui.add_card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;

/**
 * The add-card screen. It shows its title and the activation code it was opened with.
 */
public class AddCardActivity extends AppCompatActivity {
    private static final String EXTRA_ACTIVATION_CODE = "activation_code";
    /**
     * The code the card is added with; null or empty when none was given.
     */
    String activationCode;

    public static void start(Context context, String activationCode) {
        context.startActivity(new Intent(context, AddCardActivity.class).putExtra(EXTRA_ACTIVATION_CODE, activationCode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_card_title);
        activationCode = getIntent().getStringExtra(EXTRA_ACTIVATION_CODE);
        TextView codeView = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        codeView.setPadding(padding, padding, padding, padding);
        // TextUtils.isEmpty covers both null and "", so a launch without a code leaves the view
        // blank instead of formatting null into the text.
        if (!TextUtils.isEmpty(activationCode)) {
            codeView.setText(getString(R.string.add_card_activation_code, activationCode));
        }
        setContentView(codeView);
    }
}

/*
 * Opens a URL with a plain ACTION_VIEW intent; when no installed app handles it, startActivity
 * throws ActivityNotFoundException and a long toast tells the user instead of crashing.
 */
package browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;

public class BrowserUtils {
    /**
     * Opens the web address in the device's browser. When no app can open it, a message says so.
     */
    public static void open(Activity activity, String url) {
        // Uri.parse does not validate, so a malformed address reaches the system as given.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.browser_not_found_msg, Toast.LENGTH_LONG).show();
        }
    }
}

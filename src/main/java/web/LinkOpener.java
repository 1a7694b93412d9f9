/*
 * Static helper that fires an ACTION_VIEW intent for a URL and records the outcome in the given
 * DataStore: a recorded opening on success, or a logged error plus a long toast when no activity
 * handles the intent.
 */
package web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import storage.DataStore;

public class LinkOpener {
    /**
     * Opens a document link (such as the agreement offer) in an app that can show it, and records
     * the opening in the log. When no app can open it, the error is logged and a message says so.
     */
    public static void open(Activity activity, String url, DataStore dataStore) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            // Recording comes after startActivity, so a failed launch is never logged as opened.
            dataStore.record(LinkOpener.class, "opened " + url);
        } catch (ActivityNotFoundException e) {
            dataStore.logError(e);
            Toast.makeText(activity, R.string.link_open_error_msg, Toast.LENGTH_LONG).show();
        }
    }
}

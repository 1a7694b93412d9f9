/*
 * Exercises the news screen end to end: the first test follows the signed-in main screen into the
 * news it opens by itself, and the second swaps the CompanyServer news list for an empty one and
 * then for null to reach the empty and error texts. Both locate text with find, a depth-first
 * search of the view tree, and waitFor, which keeps running the main looper until that text is
 * shown. The unread state and the server's list are reached through getInstance and carry over
 * between the two tests.
 */
package news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainScreen;
import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // b reads the news a finds unread
public class NewsScreenTest {
    /** The shown text view holding part, or null. */
    private static TextView find(View view, String part) {
        // isShown is false for a view that is hidden or sits under a hidden ancestor, so hidden
        // rows never match; the text only has to contain part.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the screen shows part, for at most 10 s. */
    private static TextView waitFor(Activity activity, String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        TextView found;
        // The screen is checked before each looper run, so a text already shown returns at once;
        // otherwise each round idles the looper and sleeps 20 ms.
        while ((found = find(activity.getWindow().getDecorView(), part)) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("no \"" + part + "\" on the screen", found);
        return found;
    }

    /** Opens the news as the main screen's news icon does. */
    private static NewsActivity openFromIcon() {
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NewsActivity.start(host, false, 1, -1, false);
        // Robolectric records the started activity rather than launching it, so the news activity
        // is built from the recorded intent to carry the same extras.
        return Robolectric.buildActivity(NewsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void a_unreadNewsOpensByItselfListedAndRead() throws InterruptedException {
        MainScreen.signIn();
        MainActivity main = MainScreen.launch().get();
        Intent started; // the guides may open too
        // Started intents are drained in order until the news one; running out leaves null and
        // fails the next assertion.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(NewsActivity.class.getName()));
        assertNotNull("the news did not open", started);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        TextView row = waitFor(news, "Night tariff");
        assertTrue(row.getText().toString().contains("From midnight to 6 a.m. the boarding price is lower."));
        assertNotNull(waitFor(news, "New: 1"));
        assertFalse(NewsManager.getInstance().hasUnreadNews()); // so the main screen opens it no more
        // Clicking the row opens an AlertDialog holding the item's title and text.
        row.performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Night tariff", shadowOf(details).getTitle());
        assertEquals("From midnight to 6 a.m. the boarding price is lower.", shadowOf(details).getMessage());
    }

    @Test
    public void b_emptyAndErrorStates() throws InterruptedException {
        CompanyServer server = CompanyServer.getInstance();
        // The original list is kept so that finally restores it even when a wait fails.
        List<CompanyServer.News> original = server.news();
        try {
            server.setNews(new ArrayList<>());
            waitFor(openFromIcon(), "There is no news yet.");
            server.setNews(null);
            NewsActivity news = openFromIcon();
            TextView error = waitFor(news, "could not be loaded");
            // The list is restored before the click on the error text, so the retry on the same
            // activity loads the news and lists "Night tariff".
            server.setNews(original);
            error.performClick();
            waitFor(news, "Night tariff");
        } finally {
            server.setNews(original);
        }
    }
}

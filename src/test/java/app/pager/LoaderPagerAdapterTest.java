/*
 * Robolectric tests for LoaderPagerAdapter, built from a position-to-text function, a fragment
 * manager and a page count. Each page's root view is expected to be a TextView. The first test
 * puts one pager in a started activity and checks the count and the text of pages 0 and 2. The
 * second hosts two pagers with different functions on one fragment manager and checks that each
 * page shows its own pager's text.
 */
package app.pager;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoaderPagerAdapterTest {
    @Test
    public void eachPageShowsTheContentForItsPosition() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Both the page tags and the container the pages are added to use the pager's id, so it is
        // set before the adapter.
        pager.setId(android.R.id.list);
        activity.setContentView(pager);
        pager.setAdapter(new LoaderPagerAdapter(position -> "Page " + position, activity.getSupportFragmentManager(), 3));
        // Idling the main looper lets pending fragment transactions commit, so the pages exist
        // before they are looked up.
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getAdapter().getCount());
        for (int position : new int[] {0, 2}) {
            pager.setCurrentItem(position, false);
            // Jumping without smooth scroll and then idling makes the pager create the target page
            // and its neighbours.
            ShadowLooper.idleMainLooper();
            // FragmentPagerAdapter keeps each page under this tag.
            Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
            assertEquals("Page " + position, ((TextView) page.getView()).getText().toString());
        }
    }

    @Test
    public void eachPagerShowsItsOwnLoadersContent() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ViewPager first = new ViewPager(activity), second = new ViewPager(activity);
        // Distinct generated ids keep the two pagers' page tags apart, since both adapters share
        // one fragment manager; e.g. position 0 gets a different tag in each pager.
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        root.addView(first);
        root.addView(second);
        activity.setContentView(root);
        first.setAdapter(new LoaderPagerAdapter(position -> "First " + position, activity.getSupportFragmentManager(), 3));
        second.setAdapter(new LoaderPagerAdapter(position -> "Second " + position, activity.getSupportFragmentManager(), 3));
        first.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals("First 2", text(activity, first, 2));
        // The second pager was never moved, so its page 0 is the one checked.
        assertEquals("Second 0", text(activity, second, 0));
    }

    private static String text(AppCompatActivity activity, ViewPager pager, int position) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return ((TextView) page.getView()).getText().toString();
    }
}

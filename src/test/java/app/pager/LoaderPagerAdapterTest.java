package app.pager;

import static org.junit.Assert.assertEquals;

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
        pager.setId(android.R.id.list);
        activity.setContentView(pager);
        pager.setAdapter(new LoaderPagerAdapter(position -> "Page " + position, activity.getSupportFragmentManager(), 3));
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getAdapter().getCount());
        for (int position : new int[] {0, 2}) {
            pager.setCurrentItem(position, false);
            ShadowLooper.idleMainLooper();
            // FragmentPagerAdapter keeps each page under this tag.
            Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
            assertEquals("Page " + position, ((TextView) page.getView()).getText().toString());
        }
    }
}

/*
 * Renders screens and dialogs with Robolectric's native graphics into 720-pixel-wide PNG files.
 * showMainScreen lays the main activity's decor view out at exactly 720 by 1280 before shooting
 * it; showDialogsAndPager shows each dialog through the fragment manager of a bare activity and
 * then hosts a three-page ViewPager in that same activity. shoot draws whatever view it gets onto
 * a light grey bitmap and writes it under the name given.
 */
package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.pager.LoaderPagerAdapter;
import dialogs.AccelerationDialog;
import dialogs.CardAuthDialog;
import dialogs.CardDeleteDialog;
import dialogs.OrderCostChangedDialog;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: opens the main screen as a signed-in client starts the app, then shows
 * each dialog and the pager in a host activity, and saves a screenshot of each under
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcaseTest {
    /**
     * A new test instance, and so a new host activity, is built for every test method.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 device, as shot; on a smaller one the menu collapses
    public void showMainScreen() throws IOException {
        // The demo client of the server stand-in's data, signed in, on a device that knows where it is.
        MainScreen.signIn();
        MainScreen.locateDevice(55.757, 37.613);
        MainActivity main = MainScreen.launch().get();
        View screen = main.getWindow().getDecorView();
        // Laying the decor view out by hand gives it a height of 1280, so shoot skips its own
        // measuring and the bitmap is 720 by 1280.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        shoot(screen, "main_screen");
    }

    @Test
    public void showDialogsAndPager() throws IOException {
        shoot(dialog(new AccelerationDialog(AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED)), "acceleration");
        shoot(dialog(new CardAuthDialog()), "card_auth");
        shoot(dialog(new CardDeleteDialog()), "card_delete");
        // Each dialog is tagged with its class's simple name, so no two share a tag.
        shoot(dialog(new OrderCostChangedDialog()), "order_cost_changed");

        FrameLayout root = new FrameLayout(activity);
        ViewPager pager = new ViewPager(activity);
        pager.setId(android.R.id.list);
        root.addView(pager);
        activity.setContentView(root);
        pager.setAdapter(new LoaderPagerAdapter(position -> "Page " + (position + 1), activity.getSupportFragmentManager(), 3));
        // Jumping to the middle page without animation keeps the pages on both sides alive, and
        // the idle lets the pager create them before the shot; by the title lambda, index 1 reads
        // "Page 2".
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        shoot(activity.getWindow().getDecorView(), "pager");
    }

    private View dialog(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        ShadowLooper.idleMainLooper();
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static void shoot(View view, String name) throws IOException {
        int width = 720;
        // A view not yet laid out is measured at exactly 720 wide and at most 480 high, then laid
        // out at that size.
        if (view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, width, view.getMeasuredHeight());
        }
        // Bitmap.createBitmap rejects a zero height, so an empty view still gets a one-pixel-high
        // bitmap; the grey fill shows through transparent parts of the view.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        view.draw(canvas);
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getPath());
    }
}

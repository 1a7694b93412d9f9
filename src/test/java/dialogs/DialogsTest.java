/*
 * Shows four dialog fragments in a bare AppCompatActivity and checks their texts, which listener
 * callback a button click fires, and whether the dialog then closes. Every test goes through show,
 * text and click: show commits the fragment and runs the main looper so the dialog window exists,
 * and click runs it again so a dismissal has taken effect before the assertions. Listener methods
 * append a label to calls, so one list assertion checks both which callbacks fired and in what
 * order.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;
    /**
     * JUnit makes a new test instance per method, so calls starts empty in each test and collects
     * labels across every dialog shown in it.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * DialogFragment.show only commits a fragment transaction; getDialog stays null until the
     * idled looper has run it and the fragment has built its dialog.
     */
    private Dialog show(DialogFragment dialog, String tag) {
        dialog.show(activity.getSupportFragmentManager(), tag);
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    /**
     * Buttons are TextViews, so this reads button labels too; an id absent from the dialog's
     * layout makes findViewById return null and this call throw.
     */
    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AccelerationDialog.AccelerationDialogListener accelerationListener() {
        return new AccelerationDialog.AccelerationDialogListener() {
            @Override public void onAccept() { calls.add("accept"); }
            @Override public void onReject() { calls.add("reject"); }
        };
    }

    @Test
    public void accelerationOfferReportsAcceptAndShowsItsStatus() {
        AccelerationDialog dialog = new AccelerationDialog(AccelerationDialog.AccelerationStatus.ACCELERATION_USED);
        dialog.setListener(accelerationListener());
        Dialog window = show(dialog, "acceleration");
        assertEquals(activity.getString(R.string.acceleration_dialog_used_msg), text(window, R.id.order_aborted_msg));
        assertEquals(activity.getString(R.string.acceleration_dialog_used_negative), text(window, R.id.order_positive_btn));
        // The window is sized to 90 percent of the system display width, truncated: a
        // 480-pixel-wide display would give 432.
        assertEquals((int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9d),
                window.getWindow().getAttributes().width);
        // In the used state the negative-button id is the one that reports accept.
        click(window, R.id.order_negative_btn);
        assertEquals(List.of("accept"), calls);
        assertFalse(window.isShowing());
    }

    @Test
    public void accelerationNotUsedRejectsAndUnknownKeepsLayoutTexts() {
        AccelerationDialog dialog = new AccelerationDialog(AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED);
        dialog.setListener(accelerationListener());
        Dialog window = show(dialog, "acceleration");
        assertEquals(activity.getString(R.string.acceleration_dialog_not_used_msg), text(window, R.id.order_aborted_msg));
        assertEquals(activity.getString(R.string.acceleration_dialog_not_used_positive), text(window, R.id.order_positive_btn));
        // In the not-used state the positive-button id reports reject.
        click(window, R.id.order_positive_btn);
        assertEquals(List.of("reject"), calls);

        // Built without a status, the dialog leaves the message empty and the negative button
        // keeps the accept label from its layout.
        Dialog unknown = show(new AccelerationDialog(), "unknown");
        assertEquals("", text(unknown, R.id.order_aborted_msg));
        assertEquals(activity.getString(R.string.button_accept), text(unknown, R.id.order_negative_btn));
        // Without a listener the click does nothing and the dialog stays open.
        click(unknown, R.id.order_negative_btn);
        assertTrue(unknown.isShowing());
    }

    private CardAuthDialog.CardAuthDialogListener cardAuthListener() {
        return new CardAuthDialog.CardAuthDialogListener() {
            @Override public void confirmCode(String code) { calls.add("code " + code); }
            @Override public void onCancel() { calls.add("cancel"); }
        };
    }

    @Test
    public void cardAuthReportsTheEnteredCodeOrACancel() {
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(cardAuthListener());
        Dialog window = show(dialog, "card_auth");
        ((EditText) window.findViewById(R.id.card_auth_code)).setText("4321");
        click(window, R.id.card_auth_ok);
        assertFalse(window.isShowing());

        // A second dialog under a new tag covers the cancel path; its label must follow the first
        // dialog's code label in calls.
        CardAuthDialog second = new CardAuthDialog();
        second.setListener(cardAuthListener());
        Dialog cancelled = show(second, "card_auth_2");
        click(cancelled, R.id.card_auth_cancel);
        assertEquals(List.of("code 4321", "cancel"), calls);
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void cardDeleteReportsItsPositionOnYesOnly() {
        CardDeleteDialog dialog = new CardDeleteDialog();
        // The position set here is what the listener receives, so its label reads "delete 3".
        dialog.setPosition(3);
        dialog.setListener(position -> calls.add("delete " + position));
        Dialog window = show(dialog, "CARD_DELETE_DIALOG_TAG");
        assertEquals(activity.getString(R.string.app_yes), text(window, R.id.order_negative_btn));
        click(window, R.id.order_negative_btn);
        assertEquals(List.of("delete 3"), calls);
        assertFalse(window.isShowing());
        // After the dismissal the fragment can no longer be found by its tag, which lets the next
        // dialog reuse the same tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CARD_DELETE_DIALOG_TAG"));

        // With no position set and the positive button clicked, the listener is not called, so
        // calls still holds only the earlier label, yet the fragment is removed all the same.
        CardDeleteDialog kept = new CardDeleteDialog();
        kept.setListener(position -> calls.add("delete " + position));
        Dialog no = show(kept, "CARD_DELETE_DIALOG_TAG");
        click(no, R.id.order_positive_btn);
        assertEquals(List.of("delete 3"), calls);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CARD_DELETE_DIALOG_TAG"));
    }

    @Test
    public void orderCostChangedReportsRepeatOrDismiss() {
        OrderCostChangedDialog.OrderCostChangedListener listener = new OrderCostChangedDialog.OrderCostChangedListener() {
            @Override public void onRepeatOrder() { calls.add("repeat"); }
            @Override public void onDismissOrder() { calls.add("dismiss"); }
        };
        // The listener comes through the constructor; the positive button reports repeat and the
        // negative button dismiss, each on its own dialog under the same tag.
        Dialog window = show(new OrderCostChangedDialog(listener), "ORDER_COST_CHANGED_DIALOG_TAG");
        assertEquals(activity.getString(R.string.order_cost_error_dialog_msg), text(window, R.id.order_aborted_msg));
        click(window, R.id.order_positive_btn);
        Dialog again = show(new OrderCostChangedDialog(listener), "ORDER_COST_CHANGED_DIALOG_TAG");
        click(again, R.id.order_negative_btn);
        assertEquals(List.of("repeat", "dismiss"), calls);
        assertFalse(again.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG"));
    }
}

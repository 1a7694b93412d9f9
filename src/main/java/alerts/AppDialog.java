/*
 * A dialog fragment whose texts and actions the nested Builder writes straight into its fields
 * before show. onCreateView inflates the layout, and bindViews copies those fields into the views.
 * Both buttons go through onButtonClicked, which runs the action and then dismisses; onDismiss
 * then runs the dismiss action. The order is therefore button action, close, dismiss action. A
 * button whose text was never set stays hidden.
 */
package alerts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * An alert with a title, a message and one or two buttons, put together by its Builder. It reuses
 * dialog_order_cost. A button runs its action and closes the alert; the dismiss action runs on
 * every close, after the button's action.
 */
public class AppDialog extends BaseDialogFragment {
    /**
     * Builder sets these on this instance; any of them may stay null.
     */
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private Runnable positiveAction;
    /**
     * Null while no negative button was set; the button is then hidden.
     */
    private CharSequence negativeText;
    private Runnable negativeAction;
    private Runnable dismissAction;

    /**
     * Looks up the title, the message and both buttons in dialog_order_cost and copies the fields
     * in; a null text hides its button, and a null action still lets the button close the alert.
     */
    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(message);
        TextView positiveButton = view.findViewById(R.id.order_positive_btn);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(v -> onButtonClicked(positiveAction));
        // The positive button is hidden too when no positive text was set, so an alert with no
        // buttons closes only by back or an outside tap, and only while it is cancelable.
        positiveButton.setVisibility(positiveText != null ? View.VISIBLE : View.GONE);
        TextView negativeButton = view.findViewById(R.id.order_negative_btn);
        negativeButton.setText(negativeText);
        negativeButton.setOnClickListener(v -> onButtonClicked(negativeAction));
        negativeButton.setVisibility(negativeText != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared click path: the action runs first if there is one, then dismiss, which leads to
     * onDismiss and the dismiss action.
     */
    private void onButtonClicked(Runnable action) {
        if (action != null) {
            action.run();
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismiss handling runs before the listener, and this runs for every
        // close, including back and outside taps, not only for buttons.
        super.onDismiss(dialog);
        if (dismissAction != null) {
            dismissAction.run();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        // getDialog is null when the fragment is not shown as a dialog; the title feature is then
        // not requested.
        if (getDialog() != null) {
            // No title; requested before the content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }

    /**
     * Collects the alert's texts and actions; show puts it on the activity's fragment manager.
     */
    public static class Builder {
        private final FragmentActivity activity;
        /**
         * One fragment per Builder; each setter writes straight into this fragment's fields.
         */
        private final AppDialog dialog = new AppDialog();

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * The tag the app's alerts are shown under.
         */
        public static String getTag() {
            return "APP_DIALOG_TAG";
        }

        public Builder setTitle(int titleRes) {
            // Resource texts are resolved through the activity when the setter is called, not when
            // the alert is shown.
            dialog.title = activity.getString(titleRes);
            return this;
        }

        /**
         * Takes text that is already built, e.g. formatted with values.
         */
        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public Builder setMessage(int messageRes) {
            dialog.message = activity.getString(messageRes);
            return this;
        }

        public Builder setPositiveButton(int textRes, Runnable action) {
            dialog.positiveText = activity.getString(textRes);
            dialog.positiveAction = action;
            return this;
        }

        public Builder setNegativeButton(int textRes, Runnable action) {
            dialog.negativeText = activity.getString(textRes);
            dialog.negativeAction = action;
            return this;
        }

        public Builder setOnDismissListener(Runnable action) {
            dialog.dismissAction = action;
            return this;
        }

        /**
         * With false only the buttons close the alert, not back or a tap outside.
         */
        public Builder setCancelable(boolean cancelable) {
            // Set on the fragment itself, so it governs back presses and outside taps on the
            // dialog the fragment creates.
            dialog.setCancelable(cancelable);
            return this;
        }

        public void show(String tag) {
            // Calls DialogFragment's two-argument show directly, not BaseDialogFragment's overload
            // that takes the host activity.
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }
}

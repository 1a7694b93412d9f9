/*
 * Shows a two-button dialog built from the order-cost error strings and reports the choice to an
 * OrderCostChangedListener. The positive button calls onRepeatOrder and the negative one calls
 * onDismissOrder. Only the one-argument constructor sets the listener; with the no-argument
 * constructor it stays null, and clicks just close the dialog. Each click notifies the listener if
 * one is present, dismisses the dialog, then passes ORDER_COST_CHANGED_DIALOG_TAG to
 * handleDismiss. onResume sizes the window to 90% of the screen width, with wrap-content height
 * and a transparent background.
 */
package dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

import screen.ScreenUtils;

public class OrderCostChangedDialog extends BaseDialogFragment {
    private OrderCostChangedListener listener;
    public interface OrderCostChangedListener {
        void onRepeatOrder();
        void onDismissOrder();
    }
    public OrderCostChangedDialog(OrderCostChangedListener listener) {
        this.listener = listener;
    }
    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.order_cost_error_dialog_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(R.string.order_cost_error_dialog_msg);
        TextView negativeButton = (TextView) view.findViewById(R.id.order_negative_btn);
        negativeButton.setText(R.string.app_error_dialog_btn);
        negativeButton.setOnClickListener(this::onNegativeClicked);
        TextView positiveButton = (TextView) view.findViewById(R.id.order_positive_btn);
        positiveButton.setText(R.string.chat_msg_send_error_repeat);
        positiveButton.setOnClickListener(this::onPositiveClicked);
    }
    private void onNegativeClicked(View view) {
        if (null != listener) {
            listener.onDismissOrder();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // handleDismiss runs after dismiss, whether or not a listener was present.
        handleDismiss("ORDER_COST_CHANGED_DIALOG_TAG");
    }
    private void onPositiveClicked(View view) {
        if (null != listener) {
            listener.onRepeatOrder();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        handleDismiss("ORDER_COST_CHANGED_DIALOG_TAG");
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Uses the same dialog_order_cost layout as CardDeleteDialog; bindViews overwrites its
        // title, message and button texts.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(1);
        }
        bindViews(view);
        return view;
    }

    public OrderCostChangedDialog() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
            // Example: a screen width of 1080 gives a window width of 972.
            attributes.width = (int) (ScreenUtils.getScreenWidth() * 0.9d);
            attributes.height = -2;
            getDialog().getWindow().setAttributes(attributes);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }
}

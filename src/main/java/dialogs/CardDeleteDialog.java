/*
 * Confirms deletion of the item at a stored position and reports it to a CardDeleteDialogListener.
 * The caller sets the position and the listener. onCreateView inflates the order-cost layout and
 * bindViews fills its title, message and two buttons, then onResume sizes the window. Both buttons
 * dismiss the dialog and pass the tag CARD_DELETE_DIALOG_TAG to handleDismiss; only the delete
 * button notifies the listener, and it does so before dismissing.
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

public class CardDeleteDialog extends BaseDialogFragment {
    private CardDeleteDialogListener listener;
    /**
     * Defaults to 0 when setPosition is never called, and is passed to onDelete unchanged.
     */
    private int position;
    public interface CardDeleteDialogListener {
        void onDelete(int position);
    }
    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_confirmation_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(R.string.dialog_arrival_address_delete_msg);
        // The view with id order_negative_btn is labelled yes and deletes; order_positive_btn is
        // labelled no and only closes.
        TextView negativeButton = (TextView) view.findViewById(R.id.order_negative_btn);
        negativeButton.setText(R.string.app_yes);
        negativeButton.setOnClickListener(this::onDeleteClicked);
        TextView positiveButton = (TextView) view.findViewById(R.id.order_positive_btn);
        positiveButton.setText(R.string.app_no);
        positiveButton.setOnClickListener(this::onCancelClicked);
    }
    private void onDeleteClicked(View view) {
        // A missing listener skips the callback, but the dialog is still dismissed.
        if (listener != null) {
            listener.onDelete(position);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        handleDismiss("CARD_DELETE_DIALOG_TAG");
    }
    private void onCancelClicked(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        handleDismiss("CARD_DELETE_DIALOG_TAG");
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(1);
        }
        bindViews(view);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Example: a screen width of 1080 gives 972, and the -2 below is WRAP_CONTENT.
        attributes.width = (int) (ScreenUtils.getScreenWidth() * 0.9d);
        attributes.height = -2;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setListener(CardDeleteDialogListener listener) {
        this.listener = listener;
    }
}

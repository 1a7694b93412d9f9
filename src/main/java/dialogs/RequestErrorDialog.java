/*
 * Fills dialog_order_cost with texts chosen by the error type and reports how the user left
 * through one listener call. Every button goes through report, which tells the listener and then
 * dismisses. Back or a tap outside goes through onCancel with the same values as the close button.
 * A dialog built without a type shows the request error.
 */
package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * The result of a payment request: success, a failed request that can be repeated, or a missing
 * e-mail that sends the user to sign in. It reuses dialog_order_cost and sets its own texts.
 */
public class RequestErrorDialog extends BaseDialogFragment {
    private Listener listener;
    /**
     * Null when built with the no-argument constructor, which then shows the request error.
     */
    private ErrorType type;

    public interface Listener {
        /**
         * confirmed asks to repeat the request; navigateToAuth asks to sign in. Both false
         * means the user just closed the dialog.
         */
        void onInvoiceDialogClosed(boolean confirmed, boolean navigateToAuth);
    }

    public enum ErrorType {
        REQUEST_SUCCESS,
        REQUEST_ERROR,
        NO_MAIL_ERROR
    }

    /**
     * The type is read in bindViews, so it is fixed before the view is built.
     */
    public RequestErrorDialog(ErrorType type) {
        this.type = type;
    }

    public RequestErrorDialog() {
    }

    /**
     * Success has only the close button. The error offers a repeat and the missing e-mail a
     * sign-in; their other button closes.
     */
    private void bindViews(View view) {
        TextView titleView = view.findViewById(R.id.order_aborted_title);
        TextView messageView = view.findViewById(R.id.order_aborted_msg);
        TextView negativeButton = view.findViewById(R.id.order_negative_btn);
        TextView positiveButton = view.findViewById(R.id.order_positive_btn);
        negativeButton.setText(R.string.request_dialog_close);
        // The close button reports (false, false) for every type.
        negativeButton.setOnClickListener(v -> report(false, false));
        // A null type matches neither branch and falls to the request error.
        if (type == ErrorType.REQUEST_SUCCESS) {
            titleView.setText(R.string.request_dialog_success_title);
            messageView.setText(R.string.request_dialog_success_msg);
            // Success hides the second button, leaving close as the only way out.
            positiveButton.setVisibility(View.GONE);
        } else if (type == ErrorType.NO_MAIL_ERROR) {
            titleView.setText(R.string.dialog_alert_title);
            messageView.setText(R.string.request_dialog_no_mail_msg);
            positiveButton.setText(R.string.request_dialog_sign_in);
            // Reports a sign-in request, never a repeat.
            positiveButton.setOnClickListener(v -> report(false, true));
        } else {
            titleView.setText(R.string.request_dialog_error_title);
            messageView.setText(R.string.request_dialog_error_msg);
            positiveButton.setText(R.string.chat_msg_send_error_repeat);
            // Reports a repeat request.
            positiveButton.setOnClickListener(v -> report(true, false));
        }
    }

    /**
     * The listener hears the button first; the dialog closes in either case.
     */
    private void report(boolean confirmed, boolean navigateToAuth) {
        if (listener != null) {
            listener.onInvoiceDialogClosed(confirmed, navigateToAuth);
        }
        // Closes even without a listener.
        dismiss();
    }

    /**
     * Back or a tap outside closes the dialog like its close button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing through a button does not call onCancel, so the listener hears exactly one
        // call per close.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onInvoiceDialogClosed(false, false);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        if (getDialog() != null) {
            // No title; requested before the content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }
}

/*
 * Shows a confirmation dialog whose text depends on an AccelerationStatus and reports the user's
 * choice to an AccelerationDialogListener. onCreateView inflates the layout, bindViews finds the
 * title, message and two button views, and setupButtons fills them and wires the clicks, so the
 * views are bound before any text is set. onResume then sizes the window to 90% of the screen
 * width, with wrap-content height and a transparent background. The listener must be given through
 * setListener before a click for the choice to be delivered.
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

public class AccelerationDialog extends BaseDialogFragment {
    private AccelerationDialogListener listener;
    private TextView negativeButton;
    private TextView messageView;
    /**
     * Null when the no-argument constructor is used; getMessage and setupButtons then treat it
     * like ACCELERATION_UNKNOWN.
     */
    private AccelerationStatus status;
    private TextView positiveButton;
    private TextView titleView;

    public interface AccelerationDialogListener {
        void onAccept();
        void onReject();
    }

    public enum AccelerationStatus {
        ACCELERATION_USED,
        ACCELERATION_NOT_USED,
        ACCELERATION_UNKNOWN
    }

    public AccelerationDialog(AccelerationStatus statusParam) {
        status = statusParam;
    }

    public AccelerationDialog() {
    }
    private String getMessage() {
        // Any status other than USED or NOT_USED, including null, gives an empty message.
        return status == AccelerationStatus.ACCELERATION_USED ? getString(R.string.acceleration_dialog_used_msg)
                : status == AccelerationStatus.ACCELERATION_NOT_USED ? getString(R.string.acceleration_dialog_not_used_msg) : "";
    }
    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.order_aborted_title);
        messageView = (TextView) view.findViewById(R.id.order_aborted_msg);
        negativeButton = (TextView) view.findViewById(R.id.order_negative_btn);
        positiveButton = (TextView) view.findViewById(R.id.order_positive_btn);
    }
    private void onConfirmClicked(View view) {
        // With no listener set, the click neither notifies nor dismisses, and the dialog stays
        // open.
        if (listener != null) {
            listener.onAccept();
            dismiss();
        }
    }
    private void onDeclineClicked(View view) {
        if (listener != null) {
            listener.onReject();
            dismiss();
        }
    }
    private void setupButtons() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(getMessage());
        if (status == AccelerationStatus.ACCELERATION_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_used_negative);
        } else if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_not_used_positive);
        }
        // The negative button view triggers onAccept, and the positive one triggers onReject.
        negativeButton.setOnClickListener(this::onConfirmClicked);
        positiveButton.setOnClickListener(this::onDeclineClicked);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Example: a screen width of 1080 gives attributes.width = (int) 972.0 = 972.
        attributes.width = (int) (ScreenUtils.getScreenWidth() * 0.9d);
        // -2 is WindowManager.LayoutParams.WRAP_CONTENT, so the height follows the content.
        attributes.height = -2;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    public void setListener(AccelerationDialogListener accelerationDialogListener) {
        listener = accelerationDialogListener;
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acceleration, viewGroup, true);
        if (getDialog() != null) {
            // Feature id 1 is Window.FEATURE_NO_TITLE, which removes the dialog's title area.
            getDialog().requestWindowFeature(1);
        }
        bindViews(view);
        setupButtons();
        return view;
    }
}

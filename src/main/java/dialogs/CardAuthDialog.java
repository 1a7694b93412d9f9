/*
 * Asks the user for a code in a dialog and hands it to a CardAuthDialogListener. onCreateView
 * inflates the layout and finds the code input and the OK and Cancel views, then bindButtons wires
 * their clicks. Each click notifies the listener first and then dismisses the dialog. onResume
 * sizes the window to 90% of the screen width, with wrap-content height and a transparent
 * background.
 */
package dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

import screen.ScreenUtils;

public class CardAuthDialog extends BaseDialogFragment {
    private CardAuthDialogListener listener;
    private EditText codeInput;
    private TextView cancelButton;
    private TextView okButton;

    public interface CardAuthDialogListener {
        void confirmCode(String code);
        void onCancel();
    }
    private void bindButtons() {
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }
    private void onOkClicked(View view) {
        // Precondition: setListener has been called before either button is clicked. The code text
        // is forwarded as typed, even when it is an empty string.
        listener.confirmCode(codeInput.getText().toString());
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    private void onCancelClicked(View view) {
        listener.onCancel();
        Dialog dialog = getDialog();
        // getDialog can be null when the fragment is not showing as a dialog, and then dismissal
        // is skipped.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Example: a screen width of 720 gives a window width of 648.
        attributes.width = (int) (ScreenUtils.getScreenWidth() * 0.9d);
        attributes.height = -2;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    public void setListener(CardAuthDialogListener listener) {
        this.listener = listener;
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, viewGroup, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(1);
        }
        this.codeInput = (EditText) view.findViewById(R.id.card_auth_code);
        this.okButton = (TextView) view.findViewById(R.id.card_auth_ok);
        this.cancelButton = (TextView) view.findViewById(R.id.card_auth_cancel);
        bindButtons();
        return view;
    }
}

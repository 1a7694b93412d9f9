/*
 * Shows the tapped car's description and an e-mail field in dialog_select_crew. Order reports
 * whether the client is signed in and the trimmed e-mail, then closes; Close only closes. dismiss
 * is overridden so callers can dismiss at any time, including when the dialog was never added or
 * after the activity saved its state. isShowing lets the caller check for a visible dialog first.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import account.AccountManager;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * Shows a free car tapped on the map and offers to order it. Ordering asks for the e-mail the
 * receipt goes to and reports it with whether the client is registered.
 */
public class SelectCrewDialog extends BaseDialogFragment {
    private Listener listener;
    /**
     * Null until setCrew; the car text then stays empty.
     */
    private CrewInfo crew;
    private EditText emailInput;

    public interface Listener {
        void onEmailResult(boolean isRegistered, String email);
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.select_crew_car)).setText(crew != null ? crew.getCarDescription() : "");
        emailInput = view.findViewById(R.id.select_crew_email);
        view.findViewById(R.id.select_crew_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.select_crew_order).setOnClickListener(this::onOrderClicked);
    }

    /**
     * The e-mail is passed trimmed, so it may be empty. The listener hears it before the dialog
     * closes.
     */
    private void onOrderClicked(View view) {
        if (listener != null) {
            // Authorization is read at tap time, not when the dialog opened.
            listener.onEmailResult(AccountManager.getInstance().isAuthorized(), emailInput.getText().toString().trim());
        }
        dismiss();
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // False before the dialog is created and after it is gone.
        return dialog != null && dialog.isShowing();
    }

    /**
     * The caller also dismisses a dialog it never showed (no crew was found) or already closed;
     * that does nothing. The dialog may be closed after the activity saved its state.
     */
    @Override
    public void dismiss() {
        // A fragment that was never added, or was already removed, has no fragment manager, and
        // dismissing it would fail.
        if (getFragmentManager() == null) {
            return;
        }
        // Unlike dismiss, this does not throw when the activity has already saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_crew, viewGroup, true);
        if (getDialog() != null) {
            // No title; requested before the content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }
}

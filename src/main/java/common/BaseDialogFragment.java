/*
 * Extends DialogFragment with three things its subclasses share. onResume sizes the window to 90%
 * of the screen width with a wrapped height and a transparent background. show with a host skips
 * showing once the activity can no longer commit fragments. handleDismiss removes the fragment
 * under a tag and allows state loss.
 */
package common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import screen.ScreenUtils;

/**
 * Base of the app's dialogs. A dialog that closes its own window calls handleDismiss with its tag,
 * so that the fragment shown under that tag leaves the fragment manager too. Each dialog's window
 * is 90% of the screen wide.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onResume() {
        super.onResume();
        // The dialog or its window is null when the fragment is not shown as a dialog, and the
        // sizing is then skipped.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // 90% of the screen width, e.g. 1080 px gives 972.
        attributes.width = (int) (ScreenUtils.getScreenWidth() * 0.9d);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(attributes);
        // Transparent so that only the layout's own background shows, not the default window
        // background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    /**
     * Shows the dialog for host. Nothing is shown once host is finishing or has saved its state,
     * since the fragment transaction would then be lost or refused.
     */
    public void show(FragmentManager manager, String tag, Activity host) {
        if (host.isFinishing() || manager.isStateSaved()) {
            return;
        }
        show(manager, tag);
    }
    protected void handleDismiss(String tag) {
        // Null once the fragment is detached, in which case there is nothing to remove.
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where commit would throw.
            manager.beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }
}

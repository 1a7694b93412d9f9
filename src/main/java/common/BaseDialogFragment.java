package common;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs. A dialog that closes its own window calls handleDismiss with its tag,
 * so that the fragment shown under that tag leaves the fragment manager too.
 */
public class BaseDialogFragment extends DialogFragment {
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
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        Fragment shown = manager.findFragmentByTag(tag);
        if (shown != null) {
            manager.beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }
}

package common;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs. A dialog that closes its own window calls handleDismiss with its tag,
 * so that the fragment shown under that tag leaves the fragment manager too.
 */
public class BaseDialogFragment extends DialogFragment {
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

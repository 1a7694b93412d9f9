package dialogs;

import common.BaseDialogFragment;

/**
 * The dialog about the current order.
 */
public class OrderDialog extends BaseDialogFragment {
    public interface Listener {
        void onOpenOrder();
        void onCancelOrder();
        void onOptionSelected(int index);
    }
}

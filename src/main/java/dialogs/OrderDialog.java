/*
 * Fills the shared dialog_order_cost layout with the order dialog's title and two buttons. Cancel
 * calls onCancelOrder and open calls onOpenOrder, and each then dismisses. setListener has to be
 * called before a button is tapped, because both handlers call the listener without checking it.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import common.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * The dialog about the current order: open it or cancel. It reuses dialog_order_cost.
 */
public class OrderDialog extends BaseDialogFragment {
    public interface Listener {
        void onOpenOrder();
        void onCancelOrder();
        void onOptionSelected(int index);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears the button first; the dialog closes in either case.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, viewGroup, true);
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.order_dialog_title);
        TextView cancel = view.findViewById(R.id.order_negative_btn);
        cancel.setText(R.string.order_dialog_cancel);
        cancel.setOnClickListener(v -> {
            // The listener is told first, then the dialog closes.
            listener.onCancelOrder();
            dismiss();
        });
        TextView open = view.findViewById(R.id.order_positive_btn);
        open.setText(R.string.order_dialog_open);
        open.setOnClickListener(v -> {
            listener.onOpenOrder();
            dismiss();
        });
        return view;
    }
}

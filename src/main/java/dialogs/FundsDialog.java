/*
 * Fills the shared dialog_order_cost layout with the insufficient-funds texts. onCreateView
 * inflates it and calls bindViews, which picks the message from ownAccount. It wires close and
 * fill through the listener, each followed by dismiss. When the account can be filled, it can show
 * an extra button that hands the order's preliminary cost straight to the hosting activity. The
 * flags are fixed in the constructor and read only when the view is built.
 */
package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import common.BaseDialogFragment;
import fi.CityChangeListener;
import news.NewsRouter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Tells the user that the account lacks the money for the order and offers to fill it up. It
 * reuses dialog_order_cost and sets its own texts.
 */
public class FundsDialog extends BaseDialogFragment {
    /**
     * May be null; the buttons then only close the dialog.
     */
    private Listener listener;
    /**
     * True when the client's own account lacks the money; false when the family account the
     * client rides on does, which gets its own message.
     */
    private boolean ownAccount;
    /**
     * The fill-up button is shown only when the account can be filled (by bank card).
     */
    private boolean canFillFunds;

    public interface Listener {
        void onFillFunds();
        void onClose();
    }

    /**
     * The dialog for an order that the own account cannot pay: the fill-up button is offered and
     * back or a tap outside closes it.
     */
    public FundsDialog() {
        // Own account, fill-up offered, cancelable.
        this(true, true, true);
    }

    /**
     * The insufficient-funds dialog. With cancelable false only the buttons close it.
     */
    public FundsDialog(boolean ownAccount, boolean canFillFunds, boolean cancelable) {
        this.ownAccount = ownAccount;
        this.canFillFunds = canFillFunds;
        // Cancelable false makes back and a tap outside do nothing, so only the buttons close the
        // dialog.
        setCancelable(cancelable);
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.funds_dialog_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(ownAccount
                ? R.string.funds_dialog_own_account_msg : R.string.funds_dialog_other_account_msg);
        TextView negativeButton = view.findViewById(R.id.order_negative_btn);
        negativeButton.setText(R.string.funds_dialog_close);
        negativeButton.setOnClickListener(this::onCloseClicked);
        TextView positiveButton = view.findViewById(R.id.order_positive_btn);
        positiveButton.setText(R.string.funds_dialog_fill);
        positiveButton.setOnClickListener(this::onFillClicked);
        // GONE rather than INVISIBLE, so the hidden button leaves no empty space.
        positiveButton.setVisibility(canFillFunds ? View.VISIBLE : View.GONE);
        // The order's cost may be filled up at once; the screen asks for the invoice.
        OrderPreliminaryInfo info = NewsRouter.getInstance().getPreliminaryInfo();
        TextView amountButton = view.findViewById(R.id.order_amount_btn);
        // The amount button appears only when all four hold. Example: a cost of 0 gives no button,
        // and so does a host activity that is not a CityChangeListener.
        if (canFillFunds && info != null && info.getCost() > 0 && getActivity() instanceof CityChangeListener) {
            amountButton.setText(getString(R.string.funds_dialog_fill_amount, info.getCost()));
            amountButton.setVisibility(View.VISIBLE);
            // This button skips the listener: the host activity receives the cost, then the dialog
            // closes.
            amountButton.setOnClickListener(v -> {
                ((CityChangeListener) getActivity()).onFundsAmountSelected(info.getCost());
                dismiss();
            });
        }
    }

    /**
     * The listener hears the choice first; the dialog closes in either case.
     */
    private void onFillClicked(View view) {
        if (listener != null) {
            listener.onFillFunds();
        }
        // Closes after the listener has run, so the listener sees the dialog still attached.
        dismiss();
    }

    private void onCloseClicked(View view) {
        if (listener != null) {
            listener.onClose();
        }
        dismiss();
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

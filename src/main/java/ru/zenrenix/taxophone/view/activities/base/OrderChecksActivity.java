/*
 * Decides whether anything still blocks creating an order, and shows the dialogs that follow a
 * failed create request. The checksRunning flag brackets each run: onOrderCheckStarted sets it,
 * onChecksCompleted at the end of runOrderChecks clears it, and restartChecks starts a new run
 * only when none is open. The private check method is shared by the reporting runOrderChecks and
 * the silent runChecks, so both give the same result except for card payments, where the silent
 * form only looks for a stored receipt e-mail. That e-mail lives in an app-private
 * SharedPreferences file; handleEmailResult writes it and hasUserName reads it.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.SharedPreferences;
import android.text.TextUtils;

import alerts.AppDialog;
import clientinfo.ClientInfoProvider;
import dialogs.FundsDialog;
import news.NewsRouter;
import profile.ProfileProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import se.PaymentManager;

/**
 * Base of the screen an order is created from. Before an order may be created it checks, in this
 * order, that the user is signed in, that the client's account exists (its phone is confirmed),
 * that payment options are chosen, and that a card payment has an e-mail for the receipt. A failed
 * check reports through its hook (onNotAuthorized, onPhoneRequired, onPaymentOptionsRequired,
 * checkEmailBeforePayment); the run then ends with onOrderChecksPassed (all passed), onChecksEnded,
 * onOrderCheckFinished and onChecksCompleted. The checks run when the screen starts and again on
 * restartChecks. It also shows the order errors the server answers with.
 */
public abstract class OrderChecksActivity extends LocationActivity {

    /**
     * Receives the result of a checks run: true when every check passed.
     */
    public interface ChecksCallback {
        void onChecked(boolean passed);
    }

    /**
     * The choice made in the order error dialog.
     */
    public interface OrderErrorCallback {
        void onRetry();

        void onCancel();
    }

    /**
     * Name of the app-private preferences file that keeps the receipt e-mail across launches.
     */
    private static final String PREFS = "order_checks";
    private static final String KEY_RECEIPT_EMAIL = "receipt_email";

    /**
     * True from onOrderCheckStarted until onChecksCompleted; a restartChecks call during a run is
     * ignored.
     */
    private boolean checksRunning;
    /**
     * The sign-in screen is opened once per screen instance, so coming back from it unsigned does
     * not open it again.
     */
    private boolean authRequested;

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the screen marks a new run, even if the previous one never completed.
        onOrderCheckStarted();
    }

    /**
     * A checks run starts: the subclass disables the order button and calls runOrderChecks.
     */
    public void onOrderCheckStarted() {
        checksRunning = true;
    }

    /**
     * Runs the checks once more, as when the screen starts.
     */
    protected void restartChecks() {
        // Prevents overlapping runs; while a run has not reached onChecksCompleted, further
        // restarts do nothing.
        if (!checksRunning) {
            onOrderCheckStarted();
        }
    }

    /**
     * Runs the checks with their hooks and hands the result to the callback.
     */
    protected void runOrderChecks(ChecksCallback callback) {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // Updated before the checks, so even a failed run refreshes the panel; unknown client info
        // (null) counts as not registered.
        updateAddressPanelVisibility(clientInfo != null && !clientInfo.isUncreatedUser());
        boolean passed = check(true);
        // The callback gets the result before any end hook runs. onOrderChecksPassed runs only on
        // success, and the three end hooks always run in this fixed order, with onChecksCompleted
        // last so checksRunning is cleared after the subclass's own wrap-up.
        callback.onChecked(passed);
        if (passed) {
            onOrderChecksPassed();
        }
        onChecksEnded();
        onOrderCheckFinished();
        onChecksCompleted();
    }

    /**
     * Runs the checks quietly, no hook is called, and hands the result to the callback.
     */
    protected void runChecks(ChecksCallback callback) {
        // Unlike runOrderChecks, this neither touches checksRunning nor updates the address panel.
        callback.onChecked(check(false));
    }

    /**
     * The first failed check stops the run; with report set, its hook is called.
     */
    private boolean check(boolean report) {
        // A stale authorization counts as signed out, so the user is sent to sign in again.
        if (!ProfileProvider.getInstance().isAuthorized() || ProfileProvider.getInstance().isReauthorizationRequired()) {
            if (report) {
                onNotAuthorized();
            }
            return false;
        }
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // Unknown client info (null) passes this check; only a client known to be uncreated fails
        // it.
        if (clientInfo != null && clientInfo.isUncreatedUser()) {
            if (report) {
                onPhoneRequired();
            }
            return false;
        }
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            if (report) {
                onPaymentOptionsRequired();
            }
            return false;
        }
        // Example: a card payment with report false passes only when a receipt e-mail is stored;
        // with report true the subclass's checkEmailBeforePayment decides. Non-card payments pass
        // here.
        if (options.useCard()) {
            return report ? checkEmailBeforePayment() : hasUserName();
        }
        return true;
    }

    /**
     * The run is over; a later restartChecks may start a new one.
     */
    public void onChecksCompleted() {
        checksRunning = false;
    }

    /**
     * Opens the sign-in screen (once per screen instance); a stale authorization signs in again.
     */
    protected void onNotAuthorized() {
        if (!authRequested) {
            authRequested = true;
            AuthActivity.start(this, ProfileProvider.getInstance().isReauthorizationRequired());
        }
    }

    /**
     * Payment options are missing: the payment state is brought up to date before the subclass
     * lets the user choose.
     */
    public void onPaymentOptionsRequired() {
        PaymentManager.getInstance().updatePaymentState();
    }

    /**
     * The crew chosen for the order no longer holds.
     */
    public void resetSelectedCrew() {
        NewsRouter.getInstance().setCrewSelected(false);
    }

    /**
     * True when an e-mail for the receipt is known.
     */
    protected boolean hasUserName() {
        // Tests only the stored receipt e-mail; an empty stored string counts as absent.
        return !TextUtils.isEmpty(getChecksPreferences().getString(KEY_RECEIPT_EMAIL, null));
    }

    /**
     * The answer of the no-mail dialog: a given e-mail is kept for the receipts and the checks run
     * again; without one the order button is given back so the user can try again.
     */
    protected void handleEmailResult(boolean isRegistered, String email) {
        // Needs both a positive answer and a non-empty address; an address on its own is not
        // stored.
        if (isRegistered && !TextUtils.isEmpty(email)) {
            getChecksPreferences().edit().putString(KEY_RECEIPT_EMAIL, email).apply();
            // A new run starts only if the previous one has completed.
            restartChecks();
        } else {
            onOrderButtonEnableRequested();
        }
    }

    private SharedPreferences getChecksPreferences() {
        // MODE_PRIVATE keeps the file to this app; the same file name always gives back the same
        // stored values.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The order could not be created: the message, with a retry button when retrying is allowed.
     */
    protected void showOrderError(String message, boolean retryAllowed, boolean cancelable, OrderErrorCallback callback) {
        // A null or empty message falls back to the generic create-order error text; the negative
        // button always calls onCancel.
        AppDialog.Builder builder = new AppDialog.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.available_crews_status_create_order_error_message) : message)
                .setNegativeButton(R.string.app_error_dialog_btn, callback::onCancel)
                .setCancelable(cancelable);
        // Without retry, the dialog offers only the cancel button.
        if (retryAllowed) {
            builder.setPositiveButton(R.string.chat_msg_send_error_repeat, callback::onRetry);
        }
        builder.show(AppDialog.Builder.getTag());
    }

    /**
     * The route changed on the server: accepting takes the new route (onAccept) and creates the
     * order again (onRetry); declining runs onDecline when given.
     */
    protected void showRouteSuggests(OrderForCreatingResponse.Data data, Runnable onAccept, Runnable onRetry, Runnable onDecline) {
        AppDialog.Builder builder = new AppDialog.Builder(this)
                .setTitle(R.string.order_cost_error_dialog_title)
                .setMessage(TextUtils.isEmpty(data.message) ? getString(R.string.order_cost_error_dialog_msg) : data.message)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, () -> {
                    // The suggested route is applied first and the creation is retried after it,
                    // so the retry uses the new route.
                    onAccept.run();
                    onRetry.run();
                })
                .setCancelable(false);
        // Without an onDecline, declining falls back to onChecksEnded.
        builder.setNegativeButton(R.string.app_error_dialog_btn, onDecline != null ? onDecline : this::onChecksEnded);
        builder.show(AppDialog.Builder.getTag());
    }

    /**
     * The account cannot pay the order.
     */
    protected void showFundsDialog(FundsDialog.Listener listener) {
        // No-argument form: the dialog keeps FundsDialog's own defaults for account ownership,
        // top-up and cancelability.
        FundsDialog dialog = new FundsDialog();
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    protected void showInsufficientFundsDialog(boolean ownAccount, boolean canFillFunds, boolean cancelable, FundsDialog.Listener listener) {
        // This form sets whose account it is, whether funds can be added, and whether the dialog
        // can be cancelled.
        FundsDialog dialog = new FundsDialog(ownAccount, canFillFunds, cancelable);
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    protected abstract void onOrderChecksPassed();

    protected abstract void onChecksEnded();

    public abstract void onOrderButtonEnableRequested();

    public abstract void onOrderCheckFinished();

    public abstract void onPhoneRequired();

    public abstract boolean checkEmailBeforePayment();

    public abstract void showError(int messageResId);

    public abstract void updateAddressPanelVisibility(boolean isRegistered);

    protected abstract void showAuction();

    protected abstract void resetMenu();

    protected abstract void refreshMenuContent();

    protected abstract void restorePinState();

    protected abstract void showPinIfClosed();

    protected abstract OrdersHistoryActivity.Listener createOrdersHistoryListener();

    /**
     * The side menu's orders history; the screen hears when it is left.
     */
    @Override
    protected void openOrdersHistory() {
        OrdersHistoryActivity.start(this, createOrdersHistoryListener());
    }
}

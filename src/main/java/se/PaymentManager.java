/*
 * A process-wide singleton holding the order's payment state in memory. Callers change a shared
 * PaymentOptions object through setters, then updatePaymentState recomputes the bonus sum from the
 * client info and the preliminary cost. The Google Pay token stored in GpayData must be set before
 * subscribing to createGpayTransaction or createGpayPayment, since both check it only at
 * subscription time. Invoices are recorded in an in-memory list that lasts only as long as this
 * instance.
 */
package se;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import clientinfo.ClientInfoProvider;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import news.NewsRouter;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * How the order is paid: the payment options (cash, cashless, card, bonuses), Google Pay's data and
 * the invoices issued to fill the client's balance.
 *
 * <p>Google Pay goes through the PaymentData stand-in and stays unpaid: without a token from a
 * Google Pay result no transaction is made. An invoice is only issued, never paid here.
 */
public class PaymentManager {
    private static final String BONUS_FORMAT = "Bonuses: %s";
    private static PaymentManager instance;

    private final PaymentOptions paymentOptions = new PaymentOptions();
    /**
     * Starts at false, whatever PaymentOptions holds. New subscribers first receive the latest
     * value and then every later one.
     */
    private final BehaviorSubject<Boolean> useBonus = BehaviorSubject.createDefault(Boolean.FALSE);
    private final GpayData gpayData = new GpayData();
    private final List<CreateInvoiceParam> invoices = new ArrayList<>();
    /**
     * Cached on first use by getDeviceId, so later calls ignore their Context argument.
     */
    private String deviceId;

    public static synchronized PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * The payment method in force: Google Pay pays cashless orders.
     */
    public PaymentMethod getPaymentMethod() {
        // A snapshot: later changes to paymentOptions are not reflected in a PaymentMethod already
        // returned.
        return new PaymentMethod(paymentOptions.useCashless(), paymentOptions.useBonus());
    }

    /**
     * Payment can't be changed while an order is being created.
     */
    public boolean isPaymentLocked() {
        return NewsRouter.getInstance().isOrderInProgress();
    }

    public void setUseBonus(boolean use) {
        paymentOptions.setUseBonus(use);
        // Updated after the options, so a subscriber reacting to the emission already sees the new
        // value in getPaymentOptions().
        useBonus.onNext(use);
    }

    /**
     * Whether bonuses pay the order, now and on each change.
     */
    public Flowable<Boolean> observeUseBonus() {
        // LATEST keeps only the newest value for a slow subscriber and drops intermediate toggles.
        return useBonus.toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * The bonus check box: checked pays as much of the order as the bonuses cover.
     */
    public void setBonusChecked(boolean checked) {
        paymentOptions.setUseBonusMax(checked);
    }

    /**
     * The format of the bonus balance text.
     */
    public String getBonusFormat() {
        return BONUS_FORMAT;
    }

    /**
     * Brings the bonus sum in line with the latest preliminary cost: bonuses pay at most the
     * client's bonus balance and at most the cost; nothing when bonuses are not used.
     */
    public void updatePaymentState() {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        OrderPreliminaryInfo info = NewsRouter.getInstance().getPreliminaryInfo();
        double sum = 0;
        // With no client info, no preliminary info or bonuses turned off, the sum stays 0.
        if (paymentOptions.useBonus() && client != null && info != null) {
            // For example, bonuses of 150 against a cost of 400 give 150, while bonuses of 500
            // against a cost of 400 give 400.
            sum = Math.min(client.getBonusValue(), info.getCost());
        }
        // A negative bonus balance or cost is clamped to 0.
        paymentOptions.setBonusSum(Math.max(0, sum));
    }

    /**
     * The device's id (Android id; a random id for this run where the device has none).
     */
    public synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The random fallback is generated once and kept, so every call in this run returns
            // the same id.
            deviceId = androidId != null ? androidId : UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public GpayData getGpayData() {
        return gpayData;
    }

    /**
     * Starts the order's payment transaction. When Google Pay pays the order it needs the token of
     * a Google Pay result; without one the order is not paid and the transaction fails.
     */
    public Single<GpayTransaction> createGpayTransaction() {
        // fromCallable defers the token check until subscription; the exception reaches the
        // subscriber as onError, and each subscription creates a new UUID.
        return Single.fromCallable(() -> {
            requireGpayTokenIfUsed();
            return new GpayTransaction(UUID.randomUUID().toString());
        });
    }

    /**
     * The order's payment from this device, answered with the device's info for the order (Google
     * Pay needs its token, as in {@link #createGpayTransaction()}).
     */
    public Single<DeviceInfo> createGpayPayment(String deviceId) {
        return Single.fromCallable(() -> {
            requireGpayTokenIfUsed();
            // The id returned is the one passed in, not necessarily the one from getDeviceId.
            return new DeviceInfo(deviceId);
        });
    }

    private void requireGpayTokenIfUsed() {
        String token = gpayData.getgPayToken();
        // Applies only when cashless is chosen; in that case both a null token and an empty token
        // fail. Otherwise any token passes.
        if (getPaymentMethod().useGooglePay() && (token == null || token.isEmpty())) {
            throw new IllegalStateException("No Google Pay payment data: the order is not paid");
        }
    }

    /**
     * Issues an invoice to fill the client's balance; true once it is issued. The balance grows
     * only when the invoice is paid, which does not happen here.
     */
    public Single<Boolean> createInvoice(CreateInvoiceParam param) {
        return Single.fromCallable(() -> {
            // Zero and negative amounts make the Single fail before anything is recorded.
            if (param.getAmount() <= 0) {
                throw new IllegalArgumentException("Invoice amount must be positive: " + param.getAmount());
            }
            // Locked because the callable runs on whatever scheduler the subscriber picks. A
            // repeated param is added again, as a separate invoice.
            synchronized (invoices) {
                invoices.add(param);
            }
            return Boolean.TRUE;
        });
    }

    /**
     * The payment method in force.
     */
    public static class PaymentMethod {
        private final boolean googlePay;
        private final boolean bonus;

        /**
         * Package-private, so outside this package a PaymentMethod can only be obtained from
         * getPaymentMethod().
         */
        PaymentMethod(boolean googlePay, boolean bonus) {
            this.googlePay = googlePay;
            this.bonus = bonus;
        }

        public boolean useGooglePay() {
            return googlePay;
        }

        public boolean useBonus() {
            return bonus;
        }
    }

    /**
     * What a Google Pay result gave: the card's description and the payment token.
     */
    public static class GpayData {
        private String gPayCardInfo;
        private String gPayToken;

        public void setgPayCardInfo(String cardInfo) {
            this.gPayCardInfo = cardInfo;
        }

        public String getgPayToken() {
            return gPayToken;
        }

        public void setgPayToken(String token) {
            this.gPayToken = token;
        }
    }
}

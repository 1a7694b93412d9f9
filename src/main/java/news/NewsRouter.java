/*
 * Keeps the main screen's order state in one lazily created instance, with nearly every method
 * synchronized on it. Methods that change the route's addresses publish the new point list through
 * a BehaviorSubject. saveUncreatedOrder also writes the draft to SharedPreferences for init to
 * restore, and neither step happens before init supplies a context. The preliminary cost is cached
 * with a key built from the crew type and route points, so a change to either marks it stale.
 * Three flags, creating, orderCreationPending and orderPending, together say an order is in
 * progress. The RxJava sources defer their work to subscription and take the lock only briefly
 * around it.
 */
package news;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import account.AccountManager;
import appearance.AppearanceSettings;
import clientinfo.ClientInfoProvider;
import cost.PreliminaryCostProvider;
import crews.CrewsProvider;
import crewtypes.CrewTypesProvider;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import qf.OrdersProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import se.PaymentManager;
import settings.AppSettings;
import state.OrderState;
import state.StateHolder;
import sync.OrderSync;
import transport.RouteTransportManager;
import uistate.MainScreenState;
import vf.Session;

/**
 * The order and screen state of the main screen: the order being prepared (its addresses, the
 * selected address, its preliminary cost and the flags of its creation), the order created last,
 * the client's current orders, and the order parameters a link brought (the pending step).
 *
 * <p>The order being prepared is saved with {@link #saveUncreatedOrder(UncreatedOrder)} in
 * SharedPreferences and restored at the next start, so the application context comes from
 * {@link #init(Context)}.
 */
public class NewsRouter {
    /**
     * Name of the private SharedPreferences file; KEY_SAVED_ORDER holds the draft as Gson JSON.
     */
    private static final String PREFS = "news_router";
    private static final String KEY_SAVED_ORDER = "saved_order";
    /** Seconds between two loads of the client's orders. */
    private static final long ORDERS_POLL_SECONDS = 30L;
    /**
     * The value of selectedAddressIndex when no destination is selected, which isDepartureSelected
     * reads as the departure being selected.
     */
    private static final int NO_SELECTION = -1;
    /**
     * Null until init; while it is null, saveUncreatedOrder keeps the draft in memory only, and
     * prefs() must not run.
     */
    private static Context appContext;
    private static NewsRouter instance;

    /**
     * Starts with an empty array, so a subscriber always receives a current route at once, even
     * before any address exists.
     */
    private final BehaviorSubject<MapGeoPosition[]> routePositions =
            BehaviorSubject.createDefault(new MapGeoPosition[0]);
    /**
     * Replaced wholesale on each poll of observeOrders and read by the counting methods, always
     * under the instance's lock.
     */
    private final List<ActiveOrder> currentOrders = new ArrayList<>();

    /**
     * Replaced by restoreSavedOrder, saveUncreatedOrder, resetOrder and reset. getUncreatedOrder
     * hands out this same object, so changes callers make to it show here.
     */
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    /**
     * Set when the server returns an order id and swapped for the server's copy by observeOrders.
     * Only clearCurrentOrder clears it; reset keeps it.
     */
    private ActiveOrder createdOrder;
    private OrderParams pendingStep;
    /**
     * Valid only together with preliminaryInfoKey; the two are always written and cleared
     * together.
     */
    private OrderPreliminaryInfo preliminaryInfo;
    /** The crew type and route of the last cost, to tell whether it must be asked for again. */
    private String preliminaryInfoKey;
    /**
     * Set by onOrderResponse and setOrderResponse, cleared by reset and resetOrderCreation.
     */
    private OrderForCreatingResponse orderResponse;
    /**
     * Non-null while an address is being edited; isAddressEditing and isAddressConfirmed both read
     * it.
     */
    private AddressBeforeCreating selectedAddress;
    /**
     * A destination index, so 0 is the first address after the departure in the route list.
     */
    private int selectedAddressIndex = NO_SELECTION;
    private String lastOrderId;
    private Double fundsRequest;
    /**
     * True only from a requestOrderData subscription until its request ends by success, error or
     * dispose.
     */
    private boolean creating;
    /**
     * Set by onCreateOrder and cleared by resetOrderCreation, clearCreatingState and reset.
     */
    private boolean orderCreationPending;
    /**
     * Set by prepareOrder and cleared once the server returns an order id, or by
     * clearCreatingState and reset.
     */
    private boolean orderPending;
    private boolean orderDialogShown;
    private boolean orderEditing;
    /**
     * True by default and after reset, so the pin hint shows until a caller turns the main mode
     * off.
     */
    private boolean mainModeEnabled = true;
    private boolean crewSelected;
    private boolean needsGpay;
    private boolean gpayUsed;

    /**
     * Locks the class, so concurrent first calls still create a single instance; the other methods
     * lock the instance instead.
     */
    public static synchronized NewsRouter getInstance() {
        if (instance == null) {
            instance = new NewsRouter();
        }
        return instance;
    }

    /**
     * Keeps the application context and restores the order saved at the last run; called by the
     * base activity's onCreate.
     */
    public static void init(Context context) {
        // The application context outlives activities. Restoring here makes a saved draft
        // available before screens read it, and a second init replaces the draft in memory with
        // the saved one again.
        appContext = context.getApplicationContext();
        getInstance().restoreSavedOrder();
    }

    private synchronized void restoreSavedOrder() {
        String json = prefs().getString(KEY_SAVED_ORDER, null);
        if (json == null) {
            return;
        }
        // A saved draft without a departure is ignored, and the draft in memory stays as it was.
        UncreatedOrder saved = new Gson().fromJson(json, UncreatedOrder.class);
        if (saved != null && saved.getDepartureAddress() != null) {
            uncreatedOrder = saved;
            // Marks the draft as restored, which isRestoringOrder reports; resetOrder and reset
            // clear it.
            OrderState.getInstance().setRestored(true);
            // Publishes the restored route so current subscribers redraw it.
            emitRoutePositions();
        }
    }

    // --- The order being prepared ---

    public synchronized UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    /**
     * Takes the order as the one being prepared and saves it for the next start.
     */
    public synchronized void saveUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order;
        if (appContext != null) {
            // apply() writes in the background; without a context the draft is taken but not
            // persisted.
            prefs().edit().putString(KEY_SAVED_ORDER, new Gson().toJson(order)).apply();
        }
        // Emitting after every save lets subscribers redraw even when the same object is saved
        // again, as prepareOrder and onCreateOrder do.
        emitRoutePositions();
    }

    public synchronized boolean hasOrderDraft() {
        // Same test as isDepartureSet: a departure without coordinates is no draft.
        return isDepartureSet();
    }

    public synchronized AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    /**
     * A copy of the departure, for editing before the order is created; null without a departure.
     */
    public synchronized AddressBeforeCreating getDepartureBeforeCreating() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        return departure == null ? null : new AddressBeforeCreating(departure);
    }

    /**
     * The address being set: the selected one, else the departure.
     */
    public synchronized AddressBeforeCreating getAddressBeforeCreating() {
        return selectedAddress != null ? selectedAddress : uncreatedOrder.getDepartureAddress();
    }

    /**
     * The route's addresses, departure first.
     */
    public synchronized List<AddressBeforeCreating> getAddresses() {
        return uncreatedOrder.getAddresses();
    }

    /**
     * The last destination, null without one.
     */
    public synchronized AddressBeforeCreating getArrivalAddress() {
        // With destinations A and B the index is 1, giving B; with no destinations it is -1.
        return uncreatedOrder.getDestinationAddressAtIndex(uncreatedOrder.getDestinationAddressesCount() - 1);
    }

    public synchronized boolean hasArrivalAddress() {
        AddressBeforeCreating arrival = getArrivalAddress();
        // An arrival that exists but is an empty address does not count as set.
        return arrival != null && !arrival.isEmptyAddress();
    }

    public synchronized boolean isDepartureSet() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    /**
     * The departure is the selected point: no destination is selected.
     */
    public synchronized boolean isDepartureSelected() {
        // A departure without coordinates still counts as selected here, unlike in isDepartureSet.
        return selectedAddressIndex == NO_SELECTION && uncreatedOrder.getDepartureAddress() != null;
    }

    /**
     * Route transport orders go from stop to stop, so they need no departure address.
     */
    public boolean isAddressOptional() {
        // Reads only CrewTypesProvider, so it takes no lock.
        CrewTypesProvider crewTypes = CrewTypesProvider.getInstance();
        return crewTypes.isStopTypeSelected() || crewTypes.isBusSelected();
    }

    /**
     * The departure is set and no address is being edited.
     */
    public synchronized boolean isAddressConfirmed() {
        return isDepartureSet() && selectedAddress == null && !orderEditing;
    }

    public synchronized boolean isAddressEditing() {
        return selectedAddress != null || orderEditing;
    }

    /**
     * Addresses can't change while the order is being created, or before a city is known.
     */
    public synchronized boolean isAddressLocked() {
        // Also true while AppearanceSettings locks addresses, whatever the order state.
        return creating || AppearanceSettings.getInstance().isAddressLocked();
    }

    public synchronized void setSelectedAddress(AddressBeforeCreating address) {
        this.selectedAddress = address;
    }

    /**
     * Selects a destination by its index; -1 selects none.
     */
    public synchronized void setSelectedAddressIndex(int index) {
        // Not checked against the destination count; removeAddress resets an index left beyond the
        // end.
        this.selectedAddressIndex = index;
    }

    public synchronized int getSelectedDestinationIndex() {
        return selectedAddressIndex;
    }

    /**
     * Selects the arrival (the last destination) for editing.
     */
    public synchronized void prepareArrivalSelection() {
        int count = uncreatedOrder.getDestinationAddressesCount();
        // With three destinations the index becomes 2; with none it becomes 0.
        selectedAddressIndex = count > 0 ? count - 1 : 0;
        selectedAddress = getArrivalAddress();
    }

    /**
     * Removes the destination at the index.
     */
    public synchronized void removeAddress(int destinationIndex) {
        List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
        // Destination index i is at route position i + 1, after the departure.
        int position = destinationIndex + 1;
        // A negative or too large index returns without any change or emission.
        if (destinationIndex < 0 || position >= addresses.size()) {
            return;
        }
        addresses.remove(position);
        // The shortened list is written back into the draft.
        uncreatedOrder.setAddresses(addresses);
        // For example, with destinations A and B and index 1 selected, removing index 1 leaves one
        // destination, so the selection falls back to none.
        if (selectedAddressIndex >= uncreatedOrder.getDestinationAddressesCount()) {
            selectedAddressIndex = NO_SELECTION;
        }
        emitRoutePositions();
    }

    /**
     * Drops the destinations; the departure stays.
     */
    public synchronized void resetArrival() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        if (departure != null) {
            addresses.add(departure);
        }
        // With no departure the route becomes empty.
        uncreatedOrder.setAddresses(addresses);
        selectedAddressIndex = NO_SELECTION;
        selectedAddress = null;
        emitRoutePositions();
    }

    /**
     * A bus route goes between its stops: leaving it drops the destination and its cost.
     */
    public synchronized void resetBusRoute() {
        // resetArrival emits the departure alone and resetRoute then emits an empty array, so
        // observers end with no route drawn.
        resetArrival();
        resetRoute();
    }

    /**
     * The addresses changed: the route is drawn again.
     */
    public synchronized void updateAddresses() {
        // Only the draft's change flag is set; the draft is not saved here.
        uncreatedOrder.setAddressChanged(true);
        emitRoutePositions();
    }

    /**
     * The route's points with coordinates, departure first.
     */
    public synchronized MapGeoPosition[] getRoutePositions() {
        // Null entries and points without coordinates are skipped, so the array can be shorter
        // than the address list; the order is kept.
        List<MapGeoPosition> positions = new ArrayList<>();
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address != null && address.withCoordinates()) {
                positions.add(new MapGeoPosition(address));
            }
        }
        return positions.toArray(new MapGeoPosition[0]);
    }

    /**
     * The route's points, now and on each change.
     */
    public Observable<MapGeoPosition[]> observeRoutePositions() {
        // The subject itself, so callers receive the latest array on subscribe.
        return routePositions;
    }

    private void emitRoutePositions() {
        // Called only from synchronized methods, so the emitted array matches the state under the
        // same lock.
        routePositions.onNext(getRoutePositions());
    }

    /**
     * The route and its cost are forgotten (the addresses stay).
     */
    public synchronized void resetRoute() {
        // Clearing the key makes needsPreliminaryInfo true. The empty array stands until the next
        // address change emits the real points again.
        preliminaryInfo = null;
        preliminaryInfoKey = null;
        routePositions.onNext(new MapGeoPosition[0]);
    }

    /**
     * A new order to prepare, from the same departure; the restored one is gone.
     */
    public synchronized void resetOrder() {
        // Unlike reset, the pending step, the order flags and the payment flags stay.
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        uncreatedOrder = new UncreatedOrder();
        if (departure != null) {
            List<AddressBeforeCreating> addresses = new ArrayList<>();
            addresses.add(departure);
            uncreatedOrder.setAddresses(addresses);
        }
        // The restored flag drops along with the old draft.
        OrderState.getInstance().setRestored(false);
        selectedAddress = null;
        selectedAddressIndex = NO_SELECTION;
        preliminaryInfo = null;
        preliminaryInfoKey = null;
        emitRoutePositions();
    }

    /**
     * Everything about the order being prepared starts anew (the created order and the client's
     * orders stay).
     */
    public synchronized void reset() {
        // The saved copy in SharedPreferences is not touched, so the next init can restore it.
        uncreatedOrder = new UncreatedOrder();
        OrderState.getInstance().setRestored(false);
        pendingStep = null;
        preliminaryInfo = null;
        preliminaryInfoKey = null;
        selectedAddress = null;
        selectedAddressIndex = NO_SELECTION;
        orderResponse = null;
        fundsRequest = null;
        creating = false;
        orderCreationPending = false;
        orderPending = false;
        orderEditing = false;
        mainModeEnabled = true;
        crewSelected = false;
        needsGpay = false;
        gpayUsed = false;
        emitRoutePositions();
    }

    // --- Pending step: order parameters a link brought ---

    /**
     * Reads an order link, e.g. {@code taxophone://order?step=crew&crew_type=2&from=Lenina 1&from_lat=..
     * &from_lon=..&to=..&to_lat=..&to_lon=..&comment=..&phone=..&payment=cash&bonus=1}, into the
     * pending step, and answers the link's action (its host).
     */
    public Single<String> handleUri(Uri uri) {
        // Parsing runs at subscription. A malformed number throws NumberFormatException and an
        // unknown step or payment throws IllegalArgumentException; either ends the Single with
        // that error before pendingStep changes.
        return Single.fromCallable(() -> {
            List<AddressBeforeCreating> addresses = new ArrayList<>();
            AddressBeforeCreating from = addressOf(uri, "from");
            AddressBeforeCreating to = addressOf(uri, "to");
            // A destination is kept only with a departure, so a link with only "to" gives an empty
            // address list.
            if (from != null) {
                addresses.add(from);
                if (to != null) {
                    addresses.add(to);
                }
            }
            // Upper-cased before lookup, so step=crew is looked up as CREW; an absent step means
            // ADDRESS.
            OrderParams.Step step = enumOf(OrderParams.Step.class, uri.getQueryParameter("step"), OrderParams.Step.ADDRESS);
            OrderParams.Payment payment = enumOf(OrderParams.Payment.class, uri.getQueryParameter("payment"), null);
            // An absent crew_type gives id 0.
            String crewType = uri.getQueryParameter("crew_type");
            String time = uri.getQueryParameter("time");
            String crewOptions = uri.getQueryParameter("options");
            List<Integer> options = new ArrayList<>();
            if (crewOptions != null) {
                // The ids are comma-separated and blanks are skipped: "3, ,5" gives [3, 5].
                for (String option : crewOptions.split(",")) {
                    if (!option.trim().isEmpty()) {
                        options.add(Integer.parseInt(option.trim()));
                    }
                }
            }
            // time is in seconds and becomes milliseconds, so time=60 gives new Date(60000); bonus
            // counts only as the exact string "1".
            OrderParams params = new OrderParams(Session.getInstance().getToken(), step, false, true, addresses,
                    crewType == null ? 0 : Integer.parseInt(crewType), options,
                    time == null ? null : new Date(Long.parseLong(time) * 1000L),
                    uri.getQueryParameter("comment"), uri.getQueryParameter("phone"),
                    uri.getQueryParameter("flight"), payment, uri.getQueryParameter("card"),
                    "1".equals(uri.getQueryParameter("bonus")));
            // Only the assignment takes the lock, so parsing runs without holding it.
            synchronized (this) {
                pendingStep = params;
            }
            // A missing host is answered as an empty string, since an RxJava 2 Single cannot emit
            // null.
            return uri.getHost() == null ? "" : uri.getHost();
        });
    }

    private static AddressBeforeCreating addressOf(Uri uri, String name) {
        String latitude = uri.getQueryParameter(name + "_lat");
        String longitude = uri.getQueryParameter(name + "_lon");
        // Both coordinates are required; the name may be absent and is then null.
        if (latitude == null || longitude == null) {
            return null;
        }
        return new AddressBeforeCreating(uri.getQueryParameter(name),
                Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String value, E fallback) {
        // The fallback applies only to an absent value; a present but unknown name throws.
        return value == null ? fallback : Enum.valueOf(type, value.toUpperCase());
    }

    public synchronized OrderParams getPendingStep() {
        return pendingStep;
    }

    public synchronized void clearOrderParams() {
        pendingStep = null;
    }

    // --- Preliminary cost ---

    /**
     * The cost must be asked for when the crew type or the route changed since the last one.
     */
    public synchronized boolean needsPreliminaryInfo() {
        // The key joins crew type and points: crew type 2 with points (55.1, 37.2) and (55.3,
        // 37.4) gives "2;55.1,37.2;55.3,37.4", so any change of type or point no longer matches.
        return preliminaryInfo == null || !costKey().equals(preliminaryInfoKey);
    }

    /**
     * Asks the company server for the cost of the route with the selected crew type.
     */
    public Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        // Deferred so the key, crew type and addresses are read at subscription under the lock,
        // while the server call runs outside it.
        return Single.defer(() -> {
            String key;
            int crewTypeId;
            List<AddressBeforeCreating> addresses;
            synchronized (this) {
                key = costKey();
                crewTypeId = selectedCrewTypeId();
                addresses = uncreatedOrder.getAddresses();
            }
            return PreliminaryCostProvider.getInstance().calculate(crewTypeId, addresses)
                    .doOnSuccess(info -> {
                        synchronized (this) {
                            preliminaryInfo = info;
                            preliminaryInfoKey = key;
                        }
                    });
        });
    }

    /**
     * The cost asked for again every {@code intervalSeconds} seconds; with 0, asked for once at once.
     */
    public Flowable<OrderPreliminaryInfo> observePreliminaryInfo(long intervalSeconds) {
        // The interval's first request comes only after one interval, so with 30 the first cost
        // arrives after 30 s. flatMapSingle starts each request without waiting for the previous
        // one, and an error from any request ends the Flowable.
        return (intervalSeconds > 0 ? Flowable.interval(intervalSeconds, intervalSeconds, TimeUnit.SECONDS) : Flowable.just(0L))
                .flatMapSingle(tick -> loadPreliminaryInfo());
    }

    /**
     * The last cost, null when none is known.
     */
    public synchronized OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public synchronized boolean hasCalculatedCost() {
        // A cost of 0 counts as not calculated.
        return preliminaryInfo != null && preliminaryInfo.getCost() > 0;
    }

    public boolean isCostEnabled() {
        return PreliminaryCostProvider.getInstance().isCalculationEnabled();
    }

    /**
     * The pin shows the cost while it picks the address and a cost is known.
     */
    public boolean isShowingCostOnPin() {
        return isPinModeEnabled() && hasCalculatedCost();
    }

    /**
     * A route transport route is chosen, so the route is fixed.
     */
    public boolean hasFixedRoute() {
        return RouteTransportManager.getInstance().getSelectedRoute() != null;
    }

    private String costKey() {
        // Called with the lock held, since every caller is synchronized or inside a synchronized
        // block.
        StringBuilder key = new StringBuilder().append(selectedCrewTypeId());
        for (MapGeoPosition position : getRoutePositions()) {
            key.append(';').append(position.getLatitude()).append(',').append(position.getLongitude());
        }
        return key.toString();
    }

    private static int selectedCrewTypeId() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // A missing type or type id falls back to CrewTypesProvider.DEFAULT_CREW_TYPE_ID.
        return type == null || type.getCrewTypeId() == null ? CrewTypesProvider.DEFAULT_CREW_TYPE_ID : type.getCrewTypeId();
    }

    // --- Payment ---

    /**
     * Completes once the payment options are brought in line with the order.
     */
    public Completable getPaymentOptionsUpdates() {
        // The update runs on each subscription, not when this method is called.
        return Completable.fromAction(() -> PaymentManager.getInstance().updatePaymentState());
    }

    /**
     * Whether bonuses pay the order, now and on each change.
     */
    public Flowable<Boolean> observeBonusUse() {
        return PaymentManager.getInstance().observeUseBonus();
    }

    /**
     * Payment needs the client's account.
     */
    public boolean isPaymentAvailable() {
        return ClientInfoProvider.getInstance().getClientInfo() != null;
    }

    public synchronized void setNeedsGpay(boolean needsGpay) {
        this.needsGpay = needsGpay;
    }

    public synchronized void setGpayUsed(boolean gpayUsed) {
        this.gpayUsed = gpayUsed;
    }

    /**
     * Google Pay's payment data is still needed: asked for and no Google Pay result came.
     */
    public synchronized boolean isGpayNeeded() {
        // Stays true until setGpayUsed(true); reset clears both flags.
        return needsGpay && !gpayUsed;
    }

    /**
     * The sum the client was asked to fill its balance with; null when none is asked.
     */
    public synchronized void setFundsRequest(Double amount) {
        this.fundsRequest = amount;
    }

    // --- Creating the order ---

    public boolean isOrderingAvailable() {
        return AppSettings.getInstance().isOrderingAvailable()
                && CrewTypesProvider.getInstance().getSelectedCrewType() != null;
    }

    /**
     * The order can be confirmed: a departure is set, ordering is available and no order is being
     * created.
     */
    public synchronized boolean isOrderConfirmable() {
        // Called with the lock held; isOrderingAvailable itself takes no lock.
        return isDepartureSet() && !isOrderInProgress() && isOrderingAvailable();
    }

    /**
     * Ready to order without the crew screen: a crew is selected, the departure set and no payment
     * data missing.
     */
    public synchronized boolean isReadyToOrder() {
        // Of the three progress flags only creating counts here, so a pending creation does not
        // block it.
        return crewSelected && isDepartureSet() && !isGpayNeeded() && !creating;
    }

    /**
     * An order is being created (sent, or about to be).
     */
    public synchronized boolean isOrderInProgress() {
        // Any one of the three flags is enough; they are cleared by different methods, so all
        // three must be false to leave progress.
        return creating || orderCreationPending || orderPending;
    }

    /**
     * Before the crew screen opens: the order is saved and counts as pending.
     */
    public synchronized void prepareOrder() {
        orderPending = true;
        // Saving the same object persists it and re-emits the route, under the lock already held.
        saveUncreatedOrder(uncreatedOrder);
    }

    /**
     * The user asked to create the order.
     */
    public synchronized void onCreateOrder() {
        orderCreationPending = true;
        saveUncreatedOrder(uncreatedOrder);
        // Logged with the lock held, after the draft was saved.
        StateHolder.getInstance().logEvent("on_create_order", null);
    }

    /**
     * Sends the order being prepared to the company server with the selected crew type and the
     * payment chosen. A created order becomes the current one.
     */
    public Single<OrderForCreatingResponse> requestOrderData() {
        // Deferred so creating is set at subscription, and the draft and payment options are the
        // ones current then.
        return Single.defer(() -> {
            UncreatedOrder order;
            synchronized (this) {
                creating = true;
                order = uncreatedOrder;
            }
            return OrderCreator.getInstance()
                    .create(order, selectedCrewTypeId(), PaymentManager.getInstance().getPaymentOptions())
                    .doOnSuccess(this::onOrderResponse)
                    .doFinally(() -> {
                        synchronized (this) {
                            creating = false;
                        }
                    });
        });
    }

    private synchronized void onOrderResponse(OrderForCreatingResponse response) {
        orderResponse = response;
        // Without data, or with an id of 0 or less, only the response is kept and orderPending
        // stays set.
        if (response.data != null && response.data.getOrderId() > 0) {
            // The departure is read from the draft when the response arrives, not when the request
            // was sent.
            createdOrder = new ActiveOrder(response.data.getOrderId(), uncreatedOrder.getDepartureAddress(), false);
            orderPending = false;
        }
    }

    public synchronized void setOrderResponse(OrderForCreatingResponse response) {
        this.orderResponse = response;
    }

    public synchronized void setOrderCreationPending(boolean pending) {
        this.orderCreationPending = pending;
    }

    public synchronized void setOrderPending(boolean pending) {
        this.orderPending = pending;
    }

    public synchronized void setCrewSelected(boolean selected) {
        this.crewSelected = selected;
    }

    /**
     * Creation ended (or failed): nothing is being created any more.
     */
    public synchronized void resetOrderCreation() {
        // Leaves orderPending and crewSelected, which clearCreatingState clears;
        // clearCreatingState in turn leaves orderResponse.
        creating = false;
        orderCreationPending = false;
        orderResponse = null;
    }

    /**
     * Clears every flag of the order's creation.
     */
    public synchronized void clearCreatingState() {
        creating = false;
        orderCreationPending = false;
        orderPending = false;
        crewSelected = false;
    }

    public synchronized void setOrderEditing(boolean editing) {
        this.orderEditing = editing;
    }

    public synchronized void setMainModeEnabled(boolean enabled) {
        this.mainModeEnabled = enabled;
    }

    public synchronized void setOrderDialogShown(boolean shown) {
        this.orderDialogShown = shown;
    }

    // --- The created order and the client's orders ---

    /**
     * The order created last; while there is none, the order being prepared (id 0).
     */
    public synchronized ActiveOrder getCurrentOrder() {
        if (createdOrder != null) {
            return createdOrder;
        }
        // A new object on each call, built from the draft's departure with id 0.
        return new ActiveOrder(0L, uncreatedOrder.getDepartureAddress(), false);
    }

    public synchronized void clearCurrentOrder() {
        createdOrder = null;
    }

    public synchronized void setLastOrderId(String orderId) {
        this.lastOrderId = orderId;
    }

    /**
     * The client's orders, loaded from the company server every {@link #ORDERS_POLL_SECONDS} seconds
     * and at once when a refresh is asked for (OrderSync).
     */
    public Flowable<List<ActiveOrder>> observeOrders() {
        // Ticks every second from 0. Ticks 0, 30, 60 and so on pass on the interval; the others
        // pass only if OrderSync holds a refresh request. On a multiple of 30 the request is not
        // taken, so it is taken on the next second and loads again then. An error from
        // reloadOrders ends the Flowable.
        return Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .filter(tick -> tick % ORDERS_POLL_SECONDS == 0 || OrderSync.getInstance().takeRefreshRequest())
                .flatMapSingle(tick -> OrdersProvider.getInstance().reloadOrders())
                .map(orders -> {
                    // The orders come as a map keyed by order id; the list follows the map's value
                    // order.
                    List<ActiveOrder> list = new ArrayList<>(orders.values());
                    synchronized (this) {
                        currentOrders.clear();
                        currentOrders.addAll(list);
                        // The created order is swapped for the server's copy so getCurrentOrder
                        // shows its latest state; if the server does not list it, it stays as it
                        // was.
                        if (createdOrder != null && orders.containsKey(createdOrder.getOrderId())) {
                            createdOrder = orders.get(createdOrder.getOrderId());
                        }
                    }
                    return list;
                })
                // A poll that finds the orders as they were is not handed on: each list resets the menu.
                .distinctUntilChanged(list -> {
                    StringBuilder key = new StringBuilder();
                    // For order 12 open and order 15 completed the key is "12false;15true;";
                    // changes to other fields of an order do not pass.
                    for (ActiveOrder order : list) key.append(order.getOrderId()).append(order.isCompleted()).append(';');
                    return key.toString();
                });
    }

    /**
     * The client's orders are polled while the client is authorized.
     */
    public boolean isOrdersPollingEnabled() {
        return AccountManager.getInstance().isAuthorized();
    }

    /**
     * The number of the client's current orders that have not come to their end.
     */
    public synchronized int getBaseCount() {
        int count = 0;
        for (ActiveOrder order : currentOrders) {
            if (!order.isCompleted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of the client's listed orders that have come to their end.
     */
    public synchronized int getCompletedOrdersCount() {
        // For example, 5 listed orders with 3 not completed gives 2.
        return currentOrders.size() - getBaseCount();
    }

    public synchronized boolean hasCurrentOrders() {
        return getBaseCount() > 0;
    }

    public synchronized void onOpenCurrentOrders() {
        // Clearing the order dialog flag makes the pin visible again where pin mode allows.
        orderDialogShown = false;
        StateHolder.getInstance().logEvent("on_open_current_orders", null);
    }

    public boolean isRestoringOrder() {
        return OrderState.getInstance().isRestored();
    }

    // --- Screen modes ---

    /**
     * App shortcuts (to saved addresses) are offered to an authorized client.
     */
    public boolean areShortcutsEnabled() {
        return AccountManager.getInstance().isAuthorized();
    }

    /**
     * The pre-screen (crew types first) is on when the crews of the pre-screen are.
     */
    public boolean isPreScreenEnabled() {
        return CrewTypesProvider.getInstance().isPreScreenCrewsEnabled();
    }

    /**
     * Fast mode orders straight from the main screen; full mode goes through the pre-screen.
     */
    public boolean isFastMode() {
        // Always the opposite of isPreScreenEnabled.
        return !isPreScreenEnabled();
    }

    /**
     * The pin picks the address by moving the map, except in special transport mode and for stop
     * types.
     */
    public boolean isPinModeEnabled() {
        return !MainScreenState.getInstance().isSpecialTransportMode()
                && !CrewTypesProvider.getInstance().isStopTypeSelected();
    }

    public synchronized boolean isPinVisible() {
        // Hidden while the order dialog is shown, even in pin mode.
        return isPinModeEnabled() && !orderDialogShown;
    }

    /**
     * The pin's hint shows in the main mode while no order is being edited.
     */
    public synchronized boolean isPinHintEnabled() {
        return mainModeEnabled && !orderEditing;
    }

    /**
     * The hint on the pin: the departure's name; null without one.
     */
    public synchronized String getPinHint() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        // The departure's address text, whether or not it has coordinates.
        return departure == null ? null : departure.getAddress();
    }

    /**
     * Crews around are counted unless the screen shows special transport.
     */
    public boolean isCrewCountEnabled() {
        return CrewsProvider.getInstance().isEnabled() && !MainScreenState.getInstance().isSpecialTransportMode();
    }

    /**
     * A time ahead can be chosen for taxis, not for buses or special transport.
     */
    public boolean isPreOrderTimeAvailable() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // Without a selected crew type no pre-order time is offered.
        return type != null && !type.isBusType() && !MainScreenState.getInstance().isSpecialTransportMode();
    }

    public void setSpecialTransportMode(boolean enabled) {
        MainScreenState.getInstance().setSpecialTransportMode(enabled);
    }

    private SharedPreferences prefs() {
        // Throws NullPointerException if init has not set the context; MODE_PRIVATE keeps the file
        // to this app.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

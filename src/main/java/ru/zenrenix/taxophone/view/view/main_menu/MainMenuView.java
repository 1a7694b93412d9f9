/*
 * Drives the bottom menu of the main screen from shared singletons. The order being built comes
 * from the router, crew types from their provider and payment from the payment manager; every
 * refresh reads them again instead of keeping copies. Most of what shows depends on two fields:
 * the displaying type, changed through setDisplayingType, and the menu state, changed through
 * setState. Both redraw through refreshState and tell the listener only on a real change. Address,
 * time and crew type updates fingerprint the order, and a new cost is asked for only when that
 * fingerprint changes. Panel layout passes drive the collapse check, move the location button and
 * publish heights.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.List;

import clientinfo.ClientInfoProvider;
import crews.CrewsProvider;
import crewtypes.CrewTypesProvider;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import ki.DisplayingType;
import ki.MarkersDisplayingType;
import ki.MenuState;
import news.NewsRouter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import se.PaymentManager;

/**
 * The bottom menu of the main screen: the departure and arrival addresses, the departure time, the crew
 * types, the cost, the bonuses to use and the create-order button. Its displaying type says what the map
 * and pin are used for (nothing, choosing the departure or an arrival, …) and its state which section is
 * open over it (payment, time, requirements, …). A tap on an address, a crew type, the time or the button
 * and a change of its height reach the {@link Listener}.
 */
public class MainMenuView extends FrameLayout implements CrewTypeGroupView.OnGroupEventListener {
    /**
     * What the menu asks of its screen. The menu itself calls those its taps and height changes lead to;
     * the others are the screen's answers to the rest of the main screen.
     */
    public interface Listener {
        void onPinHideRequested();

        void onRateAppClick();

        void onMapRefreshRequested();

        void onCurrentOrdersClick();

        void onMenuRefreshRequested();

        void onCrewGroupsAnimate(View crewTypeSwitchAnimationView, View additionalGroupAnimationView,
                                 View busGroupAnimationView, View[] crewTypeGroupViews,
                                 int activeCrewTypeGroupPosition, int additionalGroupPosition,
                                 AnimationListeners.OnFinish animatorListener);

        void onAddressesReset();

        void onDisplayingTypeChanged(DisplayingType displayingType);

        void onArrivalSelectionRequested();

        void onCrewGroupAnimate(CrewTypeGroupView groupView);

        void onStateUpdated();

        void onMenuHeightChanged();

        void onRouteTransportRequested();

        void onCrewTypesHeightChanged();

        void onMenuClosed();

        void onMenuTabsAnimate(View crewTypeSwitchAnimationView, View additionalGroupAnimationView,
                               View busGroupAnimationView, View[] crewTypeGroupViews,
                               int activeCrewTypeGroupPosition, AnimationListeners.OnFinish animatorListener);

        void onCrewTypeChanged();

        void onReverseMenuChanged(boolean isReverseMenuActive);

        void onAddressIndexSelected(AddressIndex addressIndex);

        void onAddressPanelUpdate();

        void onMenuResetRequested();

        void onMarkersDisplayingTypeChanged(MarkersDisplayingType markersDisplayingType);

        void onRestartChecksRequested();

        void openAddCard(String activationCode);

        void startArrivalSelection();

        void onMyLocationClicked();

        void onRecalculateRequested();

        void openFundsFilling();

        void onDestinationSelectionStarted();

        void onOrderParamsChanged();

        void calculatePreliminaryCost();

        void onMenuHeightChanged(int padding);

        void onSavedAddressSelectionStarted();

        void openFamily();

        void onMenuHideRequested();

        void onArrivalAddressEditing();

        void onRouteTransportSelected();

        void onOrderCreationStarted();

        void onCrewTypesUpdated();

        void onDepartureSelectionStarted();

        void onCrewTypeGroupExpanded(CrewTypeGroupView crewTypeGroupView);

        void onOrderReset();

        void hideActionButton();
    }

    /** The share of the screen the menu may take before it collapses. */
    private static final float MAX_SCREEN_SHARE = 0.6f;

    private final ViewGroup panel;
    private final TextView hint;
    private final TextView section;
    private final TextView departure;
    private final View departureProgress;
    private final TextView time;
    private final TextView payment;
    private final View paymentOptions;
    private final CheckBox paymentBonus;
    private final TextView arrival;
    private final CrewTypeGroupView crewGroup;
    private final TextView info;
    private final TextView bonus;
    private final View details;
    private final TextView cost;
    private final View costProgress;
    private final Button createButton;
    private final View createProgress;
    /**
     * Keeps the last height published, so a late subscriber gets it at once. It receives heights
     * only while needToMeasureView is set.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    /**
     * Kept in a field so destroy can remove the same instance the constructor added.
     */
    private final View.OnLayoutChangeListener heightWatcher;
    private Listener listener;
    private ConstraintLayout locationButton;
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
    /**
     * Null until the first change of displaying type; the bonus screen's back handling falls back
     * to nothing selected when it is null.
     */
    private DisplayingType previousDisplayingType;
    private MenuState state = MenuState.NOTHING_SELECTED;
    /**
     * Set by pause and cleared by restoreState; null means there is nothing to restore.
     */
    private DisplayingType pausedDisplayingType;
    private MenuState pausedState;
    private boolean collapsed;
    /**
     * Remembers the caller's wish, so refreshState and changes of collapse show or hide the
     * details accordingly.
     */
    private boolean panelVisible = true;
    private boolean loading;
    private boolean costLoading;
    /**
     * Starts true, so no cost shows before the first load.
     */
    private boolean costCleared = true;
    private boolean indeterminateCost;
    private boolean createButtonEnabled = true;
    private boolean departureLoading;
    private boolean geocodingInProgress;
    private boolean locating;
    private boolean locationPending;
    private boolean locationAvailable = true;
    private boolean needToLoadRouteTransport;
    private boolean needToMeasureView;
    private boolean openedFromMainScreenButton;
    private int screenHeight;
    /**
     * The last panel and crew group heights reported. Both start at 0, and a layout pass that
     * changes neither tells no one.
     */
    private int lastHeight;
    private int lastCrewTypesHeight;
    private double bonusCurrent;
    /**
     * The order fingerprint last seen by checkOrderParams; null until the first check.
     */
    private String orderParams;

    public MainMenuView(Context context) {
        super(context);
        inflate(context, R.layout.view_main_menu, this);
        panel = findViewById(R.id.main_menu_panel);
        hint = findViewById(R.id.main_menu_hint);
        section = findViewById(R.id.main_menu_section);
        departure = findViewById(R.id.main_menu_departure);
        departureProgress = findViewById(R.id.main_menu_departure_progress);
        time = findViewById(R.id.main_menu_time);
        arrival = findViewById(R.id.main_menu_arrival);
        info = findViewById(R.id.main_menu_info);
        bonus = findViewById(R.id.main_menu_bonus);
        details = findViewById(R.id.main_menu_details);
        cost = findViewById(R.id.main_menu_cost);
        costProgress = findViewById(R.id.main_menu_cost_progress);
        createButton = findViewById(R.id.main_menu_create);
        createProgress = findViewById(R.id.main_menu_create_progress);
        crewGroup = new CrewTypeGroupView(context);
        // The menu listens to the group, so tab taps arrive at onCrewTypeTapped and
        // onAdditionalGroupToggled.
        crewGroup.setListener(this);
        ((ViewGroup) findViewById(R.id.main_menu_crew_types)).addView(crewGroup);

        hint.setOnClickListener(v -> hint.setVisibility(GONE));
        departure.setOnClickListener(v -> {
            setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
            if (listener != null) listener.onDepartureSelectionStarted();
        });
        arrival.setOnClickListener(v -> {
            // The arrival opens the last destination for editing; with three destinations that is
            // index 2. With none, a new destination is chosen instead.
            int count = NewsRouter.getInstance().getUncreatedOrder().getDestinationAddressesCount();
            if (listener == null) return;
            if (count > 0) {
                listener.onAddressIndexSelected(new AddressIndex(count - 1));
                listener.onArrivalAddressEditing();
            } else {
                listener.onArrivalSelectionRequested();
                listener.onDestinationSelectionStarted();
            }
        });
        findViewById(R.id.main_menu_arrival_clear).setOnClickListener(v -> resetAddresses());
        time.setOnClickListener(v -> setState(MenuState.SELECTING_PRE_ORDER_TIME));
        section.setOnClickListener(v -> closeSection());
        findViewById(R.id.main_menu_reset).setOnClickListener(v -> {
            if (listener == null) return;
            listener.onOrderReset();
            listener.onMenuResetRequested();
        });
        // The payment views are looked up before the final refresh, because refreshState writes to
        // them.
        payment = findViewById(R.id.main_menu_payment);
        paymentOptions = findViewById(R.id.main_menu_payment_options);
        paymentBonus = findViewById(R.id.main_menu_payment_bonus);
        payment.setOnClickListener(v -> setState(MenuState.SELECTING_PAYMENT_OPTIONS));
        findViewById(R.id.main_menu_payment_cash).setOnClickListener(v -> choosePayment(false));
        findViewById(R.id.main_menu_payment_gpay).setOnClickListener(v -> choosePayment(true));
        paymentBonus.setOnClickListener(v -> {
            // The checkbox writes straight into the payment manager. refresh then reads it back,
            // which also reruns the order fingerprint.
            PaymentManager.getInstance().setUseBonus(paymentBonus.isChecked());
            refresh();
        });
        findViewById(R.id.main_menu_payment_add_card).setOnClickListener(v -> {
            if (listener != null) listener.openAddCard(null);
        });
        findViewById(R.id.main_menu_payment_fill).setOnClickListener(v -> {
            if (listener != null) listener.openFundsFilling();
        });
        cost.setOnClickListener(v -> {
            if (listener != null) listener.onRecalculateRequested();
        });
        createButton.setOnClickListener(v -> {
            // This is checked again here, on top of setEnabled, so a click cannot start an order
            // while one is loading.
            if (listener != null && createButtonEnabled && !loading) listener.onOrderCreationStarted();
        });
        // The layout bounds are ignored; onPanelLaidOut reads the heights itself.
        heightWatcher = (v, l, t, r, b, ol, ot, or, ob) -> onPanelLaidOut();
        panel.addOnLayoutChangeListener(heightWatcher);
        // Runs while the listener is still null, so the first draw tells no one. The fingerprint
        // it stores becomes the baseline for later checks.
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // --- displaying type and state ---

    public DisplayingType getDisplayingType() {
        return displayingType;
    }

    public DisplayingType getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * A new displaying type is shown and reaches the listener; the same one again changes nothing.
     */
    public void setDisplayingType(DisplayingType type) {
        if (type == displayingType) return;
        // The outgoing type is kept for the bonus screen's back handling.
        previousDisplayingType = displayingType;
        displayingType = type;
        refreshState();
        if (listener != null) listener.onDisplayingTypeChanged(type);
    }

    /**
     * Opens the section of the state over the menu; a new state reaches the listener.
     */
    public void setState(MenuState newState) {
        if (newState == state) return;
        state = newState;
        refreshState();
        if (listener != null) listener.onStateUpdated();
    }

    /**
     * Closes the open section; what was chosen in it is checked again.
     */
    public void closeSection() {
        // setState reports onStateUpdated only if a section was open. onMenuClosed and
        // onRestartChecksRequested are called every time.
        setState(MenuState.NOTHING_SELECTED);
        if (listener != null) listener.onMenuClosed();
        if (listener != null) listener.onRestartChecksRequested();
    }

    public boolean isMainScreenShown() {
        return displayingType == DisplayingType.NOTHING_SELECTED;
    }

    public boolean isOrderCreationShown() {
        return displayingType == DisplayingType.PRE_SCREEN;
    }

    /**
     * While an address is chosen by moving the map, the menu waits for the pin.
     */
    public boolean isWaitingForPin() {
        return displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * The pin's position still has to be geocoded: the menu waits for the pin and no geocoding runs.
     */
    public boolean needsGeocoding() {
        return isWaitingForPin() && !geocodingInProgress && !departureLoading;
    }

    public boolean isOpened() {
        return isAttachedToWindow() && getVisibility() == VISIBLE;
    }

    public boolean isExpanded() {
        return !collapsed;
    }

    /**
     * Something runs that the menu waits for: an order, a cost, a departure or its geocoding.
     */
    public boolean isBusy() {
        return loading || costLoading || departureLoading || geocodingInProgress;
    }

    public boolean isAuctionGroupSelected() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return displayingType == DisplayingType.AUCTION || (type != null && type.canUseAuctionOrders());
    }

    /**
     * Back closes the open section, then leaves an address choice or the bonus screen; true when it did.
     */
    public boolean handleBackPressed() {
        if (state != MenuState.NOTHING_SELECTED) {
            closeSection();
            return true;
        }
        if (displayingType == DisplayingType.BONUS_SELECT) {
            // A bonus screen entered from PRE_SCREEN returns there. One opened from the main
            // screen button, or with no previous type, returns to nothing selected.
            DisplayingType back = openedFromMainScreenButton || previousDisplayingType == null
                    ? DisplayingType.NOTHING_SELECTED : previousDisplayingType;
            // Cleared so the next bonus visit starts without the flag.
            openedFromMainScreenButton = false;
            setDisplayingType(back);
            return true;
        }
        // Nothing selected and PRE_SCREEN are left to the caller, which gets false.
        if (displayingType != DisplayingType.NOTHING_SELECTED && displayingType != DisplayingType.PRE_SCREEN) {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
            return true;
        }
        return false;
    }

    public void showDefault() {
        // The section closes before the type changes, and each step notifies only if it really
        // changes something.
        setState(MenuState.NOTHING_SELECTED);
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        setCollapsed(false);
    }

    public void showDepartureEditing() {
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
    }

    public void showArrivalEditing() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    /**
     * A stop is a destination on the way, chosen like an arrival.
     */
    public void showStopEditing() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    public void startArrivalSelection() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        arrival.requestFocus();
    }

    /**
     * Makes the destination at the index the one being edited.
     */
    public void selectAddress(AddressIndex addressIndex) {
        if (addressIndex == null) return;
        // The index goes to the router first, so the map refresh that follows already sees it.
        NewsRouter.getInstance().setSelectedAddressIndex(addressIndex.getIndex());
        showArrivalEditing();
        if (listener != null) listener.onMapRefreshRequested();
    }

    public void showInfo() {
        refreshInfo();
        info.setVisibility(VISIBLE);
    }

    public void showDetails() {
        setCollapsed(false);
        setPanelVisible(true);
    }

    public void showCrews() {
        updateCrewTypes();
        crewGroup.setVisibility(VISIBLE);
        if (listener != null) listener.onCrewGroupAnimate(crewGroup);
    }

    public void showPendingHint() {
        hint.setVisibility(VISIBLE);
    }

    /**
     * While the map moves, the details and the hint step aside.
     */
    public void hideForMapMove() {
        hint.setVisibility(GONE);
        setPanelVisible(false);
        if (listener != null) listener.onMenuHideRequested();
    }

    public void setPanelVisible(boolean visible) {
        panelVisible = visible;
        // The details show only when they are wanted and the menu is not collapsed.
        details.setVisibility(visible && !collapsed ? VISIBLE : GONE);
    }

    public void setCollapsed(boolean collapsed) {
        if (this.collapsed == collapsed) return;
        this.collapsed = collapsed;
        // refresh applies the collapse to the crew group, details, bonus and info. The listener
        // hears of the height afterwards.
        refresh();
        if (listener != null) listener.onMenuHeightChanged();
    }

    public void collapse() {
        setCollapsed(true);
    }

    public void collapsePanels() {
        // The additional group closes first, so it does not add to the height that collapse
        // reports.
        crewGroup.closeAdditionalGroup();
        collapse();
    }

    /**
     * The state, the displaying type and the waits go back to their start; the cost is cleared.
     */
    public void resetState() {
        // The fields are set directly, not through the setters, so the listener hears nothing of
        // these changes. The displaying type being left is still kept as the previous one.
        state = MenuState.NOTHING_SELECTED;
        previousDisplayingType = displayingType;
        displayingType = DisplayingType.NOTHING_SELECTED;
        loading = false;
        costLoading = false;
        departureLoading = false;
        geocodingInProgress = false;
        openedFromMainScreenButton = false;
        refresh();
    }

    public void reset() {
        resetState();
        clearCost();
        bonusCurrent = 0;
        // Set directly, so this skips the height notice that setCollapsed would send.
        collapsed = false;
        createButtonEnabled = true;
        refresh();
    }

    /**
     * Keeps the displaying type and the state, to be put back by {@link #restoreState()}.
     */
    public void pause() {
        pausedDisplayingType = displayingType;
        pausedState = state;
    }

    public void restoreState() {
        // The displaying type is restored before the section. Each setter notifies only on a real
        // change.
        if (pausedDisplayingType != null) setDisplayingType(pausedDisplayingType);
        if (pausedState != null) setState(pausedState);
        // Cleared so that a second restore only redraws.
        pausedDisplayingType = null;
        pausedState = null;
        refresh();
    }

    public void destroy() {
        panel.removeOnLayoutChangeListener(heightWatcher);
        // Completing ends every subscriber's stream, and the subject then ignores later heights.
        heightSubject.onComplete();
        listener = null;
        locationButton = null;
    }

    // --- addresses, time and location ---

    public void updateAddresses() {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        String from = text(order.getDepartureAddress());
        // While locating, the departure shows the locating text even when an address is already
        // known.
        if (locating || locationPending) {
            departure.setText(R.string.main_menu_locating);
        } else {
            departure.setText(from != null ? from : getContext().getString(R.string.main_menu_departure_empty));
        }
        int count = order.getDestinationAddressesCount();
        // Only the last destination shows here; earlier stops do not appear on this line.
        String to = count > 0 ? text(order.getDestinationAddressAtIndex(count - 1)) : null;
        arrival.setText(to != null ? to : getContext().getString(R.string.main_menu_arrival_empty));
        // The clear button shows only when there is an arrival text.
        findViewById(R.id.main_menu_arrival_clear).setVisibility(to != null ? VISIBLE : GONE);
        departureProgress.setVisibility(departureLoading || geocodingInProgress ? VISIBLE : GONE);
        checkOrderParams();
    }

    /**
     * The route, crew type, time or payment changed since the menu last looked: the screen
     * recalculates the cost.
     */
    private void checkOrderParams() {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Joins the crew type id, the time, the payment choice and each address's coordinates into
        // one string. Moving any address changes its coordinate part, and so the string.
        StringBuilder params = new StringBuilder().append(type != null ? type.getCrewTypeId() : null)
                .append(order.isDepartureTimeNow()).append(order.getDepartureTime())
                .append(options.useCashless()).append(options.getCardId()).append(options.useBonus());
        for (AddressBeforeCreating address : order.getAddresses()) {
            // Null addresses are skipped, so an empty slot does not change the fingerprint.
            if (address != null) params.append(';').append(address.getLatitude()).append(',').append(address.getLongitude());
        }
        // orderParams is updated even when there is no listener, so a change seen then is never
        // reported later.
        if (!params.toString().equals(orderParams)) {
            orderParams = params.toString();
            if (listener != null) listener.onOrderParamsChanged();
        }
    }

    /**
     * The arrival is dropped and the menu goes back to nothing selected.
     */
    public void resetAddresses() {
        NewsRouter.getInstance().resetArrival();
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        updateAddresses();
        if (listener != null) listener.onAddressesReset();
        // The listener hears of the reset after the addresses have been redrawn without the
        // arrival.
        if (listener != null) listener.hideActionButton();
    }

    public void setDepartureLoading(boolean loading) {
        departureLoading = loading;
        updateAddresses();
    }

    public void setGeocodingInProgress(boolean inProgress) {
        geocodingInProgress = inProgress;
        updateAddresses();
    }

    public void setLocating(boolean locating) {
        this.locating = locating;
        updateAddresses();
    }

    public void setLocationPending(boolean pending) {
        locationPending = pending;
        updateAddresses();
    }

    public void setLocationAvailable(boolean available) {
        locationAvailable = available;
        // A location that comes back ends any locating state, so the departure stops showing the
        // locating text.
        if (available) locating = false;
        refreshInfo();
        updateAddresses();
    }

    /**
     * Cash or Google Pay (which pays cashless) is chosen in the payment section, which closes.
     */
    private void choosePayment(boolean googlePay) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (googlePay) options.setUseCashless();
        else options.setUseCash();
        // Closing the section also calls onMenuClosed and asks for the checks to restart.
        closeSection();
        refresh();
    }

    /**
     * The departure time: now or a pre-order.
     */
    public void updateTime() {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        time.setText(order.isDepartureTimeNow() ? R.string.pin_time_now : R.string.pin_time_prior);
        checkOrderParams();
    }

    /**
     * The location button rides above the menu.
     */
    public void attachLocationButton(ConstraintLayout button) {
        locationButton = button;
        // Placed at once using the current panel height, then moved again on each height change.
        placeLocationButton();
    }

    // --- crew types ---

    public void updateCrewTypes() {
        List<CrewType> types = CrewTypesProvider.getInstance().getVisibleCrewTypes();
        crewGroup.setCrewTypes(types, CrewTypesProvider.getInstance().getSelectedCrewType());
        checkOrderParams();
    }

    public void refreshCrews() {
        updateCrewTypes();
        refreshInfo();
    }

    /**
     * Selects the crew type in the provider and shows it; the listener hears of the change.
     */
    public void selectCrewType(CrewType crewType) {
        if (crewType == null) return;
        // The provider is set first, so updateCrewTypes reads the new selection.
        CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
        updateCrewTypes();
        if (listener != null) listener.onCrewTypeChanged();
        // The pin is asked to hide only when the router's pin mode is off.
        if (listener != null && !NewsRouter.getInstance().isPinModeEnabled()) listener.onPinHideRequested();
    }

    /**
     * The crew type when exactly one of the offered types is hidden, else null.
     */
    public CrewType getSingleHiddenCrewType() {
        CrewType hidden = null;
        // If A and C are hidden and B is not, the loop returns null at C. If only A is hidden, it
        // returns A. With none hidden it returns null.
        for (CrewType type : CrewTypesProvider.getInstance().getCrewTypes().getCrewTypes()) {
            if (type.isHidden()) {
                if (hidden != null) return null;
                hidden = type;
            }
        }
        return hidden;
    }

    /**
     * Leaving special transport: its options close and the router leaves the mode.
     */
    public void resetSpecialTransport() {
        NewsRouter.getInstance().setSpecialTransportMode(false);
        if (displayingType == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS) {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    /**
     * Asks for the route transport once it is needed.
     */
    public void refreshRoutes() {
        // The flag is not cleared here, so each call asks again while it stays set.
        if (needToLoadRouteTransport && listener != null) listener.onRouteTransportRequested();
    }

    public void setNeedToLoadRouteTransport(boolean need) {
        needToLoadRouteTransport = need;
    }

    /**
     * Both getters return the same crew group.
     */
    public CrewTypeGroupView getTabsAndButtonView() {
        return crewGroup;
    }

    public View getMenuTabsAndButtonView() {
        return crewGroup;
    }

    public int getCrewTypeViewHeight() {
        return crewGroup.getHeight();
    }

    @Override
    public void onCrewTypeTapped(CrewType crewType) {
        selectCrewType(crewType);
        // The position is -1 if the tapped type is not in the group's list.
        if (listener != null) listener.onMenuTabsAnimate(null, crewGroup.getAdditionalGroup(), null, null,
                crewGroup.getCrewTypes().indexOf(crewType), null);
    }

    @Override
    public void onAdditionalGroupToggled(CrewTypeGroupView group) {
        if (listener != null) listener.onCrewTypeGroupExpanded(group);
        // This is -1 when the selected crew type is not among the group's types.
        int active = group.getCrewTypes().indexOf(CrewTypesProvider.getInstance().getSelectedCrewType());
        if (listener != null) listener.onCrewGroupsAnimate(null, group.getAdditionalGroup(), null, null, active,
                group.isAdditionalGroupOpened() ? active : active + 1, null); // the additional group shows while open
    }

    // --- cost, bonuses and the button ---

    public void setCostLoading(boolean loading) {
        costLoading = loading;
        // A new load means the next cost shown is a real one, not the cleared dash.
        if (loading) costCleared = false;
        updateCostView();
    }

    public void setCostReady(boolean ready) {
        if (ready) costCleared = false;
        // Only the spinner changes here; the text waits for updateCostView.
        costProgress.setVisibility(ready || !costLoading ? GONE : VISIBLE);
    }

    public void setIndeterminateCostState(boolean indeterminate) {
        // The value is only stored; the text follows on the next updateCostView.
        indeterminateCost = indeterminate;
    }

    public void clearCost() {
        costCleared = true;
        costLoading = false;
        updateCostView();
    }

    /**
     * In an auction the price is the user's own; it is cleared with the cost.
     */
    public void clearAuctionPrice() {
        if (displayingType == DisplayingType.AUCTION) clearCost();
    }

    /**
     * Shows the loaded cost, a spinner while it loads, "calculating" while indeterminate, else a dash.
     */
    public void updateCostView() {
        costProgress.setVisibility(costLoading ? VISIBLE : GONE);
        double value = currentCost();
        // The indeterminate text wins over everything, even a load in progress. A number shows
        // only when the cost is not cleared, not loading and known; the -1 from currentCost gives
        // the empty text.
        if (indeterminateCost) {
            cost.setText(R.string.main_menu_cost_indeterminate);
        } else if (!costCleared && !costLoading && value >= 0) {
            cost.setText(getContext().getString(R.string.cost_format, value));
        } else {
            cost.setText(R.string.main_menu_cost_empty);
        }
    }

    public void setBonusCurrent(double value) {
        // Negative values become 0. The view follows only on updateBonus.
        bonusCurrent = Math.max(0, value);
    }

    /**
     * The most bonuses the order may use: the client's bonuses, no more than the cost.
     */
    public double getComputedBonusMaxValue() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        double available = clientInfo != null ? clientInfo.getBonusValue() : 0;
        double value = currentCost();
        // With 500 in bonuses and a cost of 300 this gives 300. With no cost yet it gives all 500.
        return value >= 0 ? Math.min(available, value) : available;
    }

    /**
     * The part of the cost the bonuses do not cover.
     */
    public double getInvoiceRequestValue() {
        // A cost of 300 with 100 in bonuses leaves 200. With no cost (-1) it gives 0.
        return Math.max(0, currentCost() - bonusCurrent);
    }

    /**
     * Puts the bonuses to use into the payment options.
     */
    public void applyBonusValue() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            options.setBonusSum(bonusCurrent);
            // The bonus flag is on only for a positive sum, so a sum of 0 turns it off.
            options.setUseBonus(bonusCurrent > 0);
        }
    }

    public void updateBonus() {
        bonus.setText(getContext().getString(R.string.main_menu_bonus_format, bonusCurrent));
        // The bonus line hides while collapsed, even when bonuses are in use.
        bonus.setVisibility(bonusCurrent > 0 && !collapsed ? VISIBLE : GONE);
    }

    public void setCreateButtonEnabled(boolean enabled) {
        createButtonEnabled = enabled;
        updateButton();
    }

    /**
     * While an order is being made the button waits with a spinner.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        updateButton();
    }

    public void finishOrderCheck() {
        setLoading(false);
    }

    public void onCrewSelectionClosed() {
        setLoading(false);
        // Both flags are reset, so the create button is usable again.
        setCreateButtonEnabled(true);
    }

    public void onInvoiceCancelled() {
        setLoading(false);
    }

    /**
     * After a card is added the payment options show again.
     */
    public void onAddCardResult() {
        // Reopening the payment section notifies only if the section was not already open.
        setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        updateCostView();
    }

    public void onSettingsChanged() {
        reloadContent();
    }

    // --- showing ---

    public void setNeedToMeasureView(boolean need) {
        needToMeasureView = need;
    }

    /**
     * Section changes are animated.
     */
    public void setNeedToUseAnimation(boolean use) {
        // Each call installs a fresh LayoutTransition; passing false removes it and stops the
        // animation.
        panel.setLayoutTransition(use ? new LayoutTransition() : null);
    }

    public void setOpenedFromMainScreenButton(boolean opened) {
        openedFromMainScreenButton = opened;
    }

    /**
     * A menu taller than {@value #MAX_SCREEN_SHARE} of this height collapses.
     */
    public void setScreenHeight(int height) {
        screenHeight = height;
        // The new limit is checked at once against the panel's current height.
        onPanelLaidOut();
    }

    /**
     * The menu's heights while it measures itself: each new height, the current one first.
     */
    public Observable<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    public int getChildViewsHeight() {
        return panel.getHeight();
    }

    public void refresh() {
        // refreshState runs first so visibilities are set before the rest is redrawn.
        // updateAddresses, updateTime and updateCrewTypes each run checkOrderParams, but only the
        // first one to see a change notifies.
        refreshState();
        updateAddresses();
        updateTime();
        updateCrewTypes();
        updateCostView();
        updateBonus();
        refreshInfo();
        updateButton();
    }

    public void refreshContent() {
        refresh();
    }

    public void reloadContent() {
        refresh();
        // Unlike refreshContent, this also asks for route transport when it is needed.
        refreshRoutes();
    }

    /**
     * The crews near the departure, or that the location is unavailable.
     */
    public void refreshInfo() {
        // When the location is unavailable, this note shows on any screen and even while
        // collapsed.
        if (!locationAvailable) {
            info.setText(R.string.main_menu_location_unavailable);
            info.setVisibility(VISIBLE);
            return;
        }
        List<?> crews = CrewsProvider.getInstance().getCrews();
        int count = crews != null ? crews.size() : 0;
        info.setText(getContext().getString(R.string.main_menu_crews_count, count));
        // The crew count shows only on the main screen, with the menu expanded and at least one
        // crew.
        info.setVisibility(isMainScreenShown() && !collapsed && count > 0 ? VISIBLE : GONE);
    }

    /**
     * Shows the open section's title and what the displaying type lets the user do.
     */
    public void refreshState() {
        int title = sectionTitle(state);
        // A title of 0 from sectionTitle hides the title line.
        section.setVisibility(title != 0 ? VISIBLE : GONE);
        if (title != 0) section.setText(title);
        boolean choosing = isWaitingForPin();
        ((View) arrival.getParent()).setVisibility(displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS ? GONE : VISIBLE);
        // The crew group hides while the pin is being placed and while the menu is collapsed.
        crewGroup.setVisibility(choosing || collapsed ? GONE : VISIBLE);
        details.setVisibility(panelVisible && !collapsed ? VISIBLE : GONE);
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        payment.setText(options.useCard() ? R.string.main_menu_payment_card
                : options.useCashless() ? R.string.main_menu_payment_gpay : R.string.main_menu_payment_cash);
        paymentOptions.setVisibility(state == MenuState.SELECTING_PAYMENT_OPTIONS ? VISIBLE : GONE);
        // The Google Pay option shows only when the router reports that payment is available.
        findViewById(R.id.main_menu_payment_gpay).setVisibility(NewsRouter.getInstance().isPaymentAvailable() ? VISIBLE : GONE);
        paymentBonus.setChecked(options.useBonus());
    }

    public void updateState() {
        refreshState();
        if (listener != null) listener.onAddressPanelUpdate();
    }

    /**
     * The city changed: the crew types and the cost of the old one go.
     */
    public void resetCityData() {
        // An empty list with no selection also closes the group's additional panel.
        crewGroup.setCrewTypes(null, null);
        clearCost();
        bonusCurrent = 0;
        updateBonus();
        updateAddresses();
    }

    private void updateButton() {
        boolean enabled = createButtonEnabled && !loading;
        createButton.setEnabled(enabled);
        createButton.setBackgroundColor(ContextCompat.getColor(getContext(),
                enabled ? R.color.main_menu_button_enabled : R.color.main_menu_button_disabled));
        // The text is blank while loading, so only the spinner shows.
        createButton.setText(loading ? "" : getContext().getString(R.string.main_menu_create_order));
        createProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    private void onPanelLaidOut() {
        int height = panel.getHeight();
        // On a 2000-pixel screen the menu collapses above 1200 pixels; a screen height of 0
        // disables the check. The collapse is posted so it runs after this layout callback instead
        // of changing views inside it.
        if (screenHeight > 0 && height > screenHeight * MAX_SCREEN_SHARE && !collapsed) {
            post(this::collapse);
        }
        int crewTypesHeight = crewGroup.getHeight();
        // This is checked before the height return, so a change in the crew group is reported even
        // when the panel height stays the same.
        if (crewTypesHeight != lastCrewTypesHeight) {
            lastCrewTypesHeight = crewTypesHeight;
            if (listener != null) listener.onCrewTypesHeightChanged();
        }
        if (height == lastHeight) return;
        lastHeight = height;
        placeLocationButton();
        // Heights are published only while measuring is asked for, but the listener always hears
        // them.
        if (needToMeasureView) heightSubject.onNext(height);
        if (listener != null) listener.onMenuHeightChanged(height);
    }

    private void placeLocationButton() {
        // The button is lifted by the panel's height; a 300-pixel panel moves it by -300.
        if (locationButton != null) locationButton.setTranslationY(-panel.getHeight());
    }

    private double currentCost() {
        OrderPreliminaryInfo preliminaryInfo = NewsRouter.getInstance().getPreliminaryInfo();
        // -1 means there is no preliminary info, which the cost and bonus code treat as an unknown
        // cost.
        return preliminaryInfo != null ? preliminaryInfo.getCost() : -1;
    }

    private static String text(AddressBeforeCreating address) {
        if (address == null) return null;
        String text = address.getAddress();
        // An empty text counts as missing, so callers show the placeholder.
        return text == null || text.isEmpty() ? null : text;
    }

    private static int sectionTitle(MenuState menuState) {
        // 0 means no title, so refreshState hides the title line for null and for states not
        // listed here.
        if (menuState == null) return 0;
        switch (menuState) {
            case SELECTING_PAYMENT_OPTIONS:
                return R.string.main_menu_section_payment;
            case SELECTING_PRE_ORDER_TIME:
                return R.string.main_menu_section_time;
            case SELECTING_REQUIREMENTS:
                return R.string.main_menu_section_requirements;
            case ADDING_PHONE:
                return R.string.main_menu_section_phone;
            case BECOME_DRIVER:
                return R.string.main_menu_section_driver;
            case SHOW_STOPS_LIST:
                return R.string.main_menu_section_stops;
            default:
                return 0;
        }
    }
}

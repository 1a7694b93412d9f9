package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import cd.PromoSettings;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import fi.CityChangeTexts;

import clientinfo.ClientInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ki.DisplayingType;

import lf.Order;

import news.NewsRouter;

import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import se.PaymentManager;

import cities.CityProvider;

public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    /**
     * Static fields outlive any single activity instance and are shared by all of them.
     */
    private static boolean autoStart;
    private static RouteInfo routeInfo;
    private CityInfo cityInfo;
    private View bottomPanel;
    private boolean cityChangeAsked;
    private View emptyView;
    private ProgressBar progressBar;
    private MainMapView mapView;
    private TextView routeLoadingTitle;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView routeLoadingSubtitle;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mainContainer;
    private ConstraintLayout bottomContainer;
    private CrewType lastCrewType;
    private Handler crewsHandler;
    private View addressPanel;
    private Runnable crewsRunnable;
    private TextView counterText;
    private boolean addressPending;
    private ConstraintLayout locationButtonLayout;
    private boolean hasDepartureAddress;
    private PinView pinView;
    private boolean geocodeRequested;
    private Button actionButton;
    private Disposable addressSubscription;
    private SelectCrewDialog progressDialog;
    private View locationButton;
    private ImageView locationIcon;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private boolean cityCirclePending;
    private boolean addressSelecting;
    private boolean initialLoadStarted;
    private Disposable crewListSubscription;
    private Disposable bonusSubscription;
    private Disposable cityInfoSubscription;
    private Disposable crewTypesSubscription;
    private Handler cityHandler;
    private Runnable cityRunnable;
    private Disposable crewsSubscription;
    private boolean autoDetectEnabled;
    private boolean awaitingFlag;
    private Handler layoutHandler;
    private Runnable layoutRunnable;
    private Handler pinHandler;
    private Runnable pinRunnable;
    private Runnable backRunnable;
    private Handler routeHandler;
    private Runnable routeRunnable;
    private boolean hasRoute;
    private Disposable gpaySubscription;
    private Disposable promoSubscription;
    private Handler delayedHandler;
    private Runnable delayedRunnable;
    private int loadedItemCount;
    private int activeRoadEventCount;
    private boolean destinationEmpty;
    private boolean initialCentering;
    /**
     * Every subscription is added here, so they are disposed together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean cityCircleShown = false;
    private boolean autoCenterMap = true;
    private final PublishSubject settingsStore = PublishSubject.create();

    /**
     * Static forwarders let lambdas and outside callers reach the private instance methods.
     */
    public static void callOnHistoryAddressSelected(MainActivity activity, HistoryAddress address) {
        activity.onHistoryAddressSelected(address);
    }

    /**
     * The screen state is reset before the panels are rebuilt. The pending departure and
     * destination are cleared only at the end.
     */
    private void restoreMainScreen() {
        resetScreenState();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        // The address hint is shown only when a departure address exists and the pin may be shown.
        // Otherwise it is hidden.
        if (NewsRouter.getInstance().getCurrentOrder().getDepartureAddress() != null && canShowPin()) {
            if (NewsRouter.getInstance().getCurrentOrder().getDepartureAddress() != null && canShowPin()) {
                pinView.showAddressHint(null);
            }
        } else {
            pinView.hideAddressHint(false, null);
        }
        if (!ViewCompat.isAttachedToWindow(mainMenu)) {
            addViewToContainer(R.id.main_activity_view_container, mainMenu);
        }
        setupOrdersButton();
        initCrewsButton();
        updateOrderPanel();
        setupLocationButton();
        provider.setPendingDeparture(null);
        provider.setPendingDestination(null);
    }

    private static SingleSource reloadOrdersAfterBundle(qf.OrdersProvider provider, CreateOrderBundleResponse response) {
        return provider.reloadOrders().subscribeOn(Schedulers.io());
    }

    private void refreshCrewTypes() {
        onCrewTypeChanged(crewtypes.CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    /**
     * Only a RouteChangedException changes the UI. Every other error is just reported, and the creating
     * state is still reset.
     */
    private void handleOrderCreateError(Throwable error) {
        SelectCrewDialog dialog = progressDialog;
        if (dialog != null && dialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (error instanceof OrderForCreatingResponse.RouteChangedException) {
            OrderForCreatingResponse.RouteChangedException routeError = (OrderForCreatingResponse.RouteChangedException) error;
            // Route suggests are offered only when the response, its route info and a non-empty
            // suggest list are all present. Otherwise an error is shown.
            if (routeError.getData() != null && routeError.getData().getRouteInfo() != null
                    && !qh.CollectionUtils.isEmpty(routeError.getData().getRouteInfo().getRouteSuggests())) {
                MainActivity activity = this;
                showRouteSuggests(routeError.getData(), () -> activity.onRouteInfoReceived(routeError),
                        () -> activity.createOrder(), null);
            } else {
                OrderParams step = NewsRouter.getInstance().getPendingStep();
                // Retry is offered only when a pending step exists and allows it.
                showOrderError(error.getMessage(), step != null && step.isRetryAllowed(), false, createCrewsCallback());
            }
        }
        // Reporting and resetting the creating state run on every path, whatever the error type.
        storage.DataStore.getInstance().logError(error);
        setOrderCreating(false, null);
    }

    private void showRouteLoading() {
        routeLoadingTitle.setLines(2);
        routeLoadingTitle.setGravity(Gravity.CENTER);
        routeLoadingTitle.setText(R.string.route_transport_load_msg);
        routeLoadingSubtitle.setText(null);
        emptyView.setBackgroundResource(R.color.route_transport_shadow_color);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        routeLoadingTitle.setVisibility(View.VISIBLE);
        routeLoadingSubtitle.setVisibility(View.VISIBLE);
    }

    public static boolean callIsOrderActive(MainActivity activity, int orderId) {
        return activity.isOrderActive(orderId);
    }

    private void setupLocationButton() {
        ConstraintLayout layout = locationButtonLayout = (ConstraintLayout) findViewById(R.id.find_current_location_button);
        mainMenu.attachLocationButton(layout);
        locationButtonLayout.setVisibility(View.VISIBLE);
        MainActivity activity = this;
        locationButton.setOnClickListener(view -> activity.onLocationButtonClicked(view));
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        locationIcon.setImageDrawable(icon);
    }

    private static SingleSource loadMapOrders(qf.OrdersProvider provider, Map crewTypes) {
        return provider.loadOrders(provider.getOrderIds()).subscribeOn(Schedulers.io());
    }

    private void refreshPinView() {
        pinView.dismissHint();
    }

    /**
     * The map is paused before the guides screen starts. Guides are marked as shown so they do not
     * open again.
     */
    private void showGuidesIfNeeded() {
        if (yd.GuidesProvider.getInstance().isEnabled() && yd.GuidesProvider.getInstance().hasNewGuides()) {
            synchronized (MainActivity.class) {
                MainMapView map = mapView;
                if (map != null) {
                    map.pauseMap();
                }
                GuidesActivity.start(this, true);
                state.StateHolder.getInstance().markGuidesShown();
            }
        }
    }

    public static SingleSource callBuildCrewsSingle(MainActivity activity, List items) {
        return activity.buildCrewsSingle(items);
    }

    /**
     * Does nothing unless both the map and the menu exist. It returns selection to the departure
     * address and the pin to point 0.
     */
    private void resetAddressSelection() {
        MainMapView map = mapView;
        if (map != null && mainMenu != null) {
            ki.AddressType type = ki.AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.selectAddressType(type);
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private void resetDisplayingType() {
        mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.collapse();
        mainMenu.setCreateButtonEnabled(true);
    }

    private void showPinHintIfNeeded() {
        if (canShowPin() && NewsRouter.getInstance().isPinHintEnabled() && NewsRouter.getInstance().getPinHint() != null) {
            MainActivity activity = this;
            pinView.showAddressHint(() -> activity.refreshPinView());
        }
    }

    private void refreshAfterResume() {
        checkCrewSelection();
        updateCrewTypesSwitch();
        updateBonusesView();
    }

    public static SingleSource callToOrderBundle(Order order, List modes) {
        return toOrderBundle(order, modes);
    }

    public static void callOnPairLoaded(MainActivity activity, Pair pair) {
        activity.onCrewTypeSwitched(pair);
    }

    private void setupOrdersButton() {
        bottomPanel = findViewById(R.id.orders_button);
        MainActivity activity = this;
        findViewById(R.id.orders_clickable).setOnClickListener(view -> activity.openCurrentOrders(view));
        counterText = (TextView) findViewById(R.id.orders_count);
        updateRequirementsCountBackground();
        TextView title = (TextView) findViewById(R.id.orders_title);
        // Caps the title at screen width / 2.75. For example, a 1080 px screen gives 392 px,
        // because the cast truncates 392.7.
        title.setMaxWidth((int) (qh.ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    /**
     * The displaying-type reset runs 1000 ms later, after showCrews has already run. new Handler()
     * binds to the calling thread's looper.
     */
    private void onCrewsLoaded(List crews) {
        if (mainMenu != null) {
            MainActivity activity = this;
            new Handler().postDelayed(() -> activity.resetDisplayingType(), 1000L);
        }
        resetOrderState();
        mainMenu.showCrews();
    }

    private void hidePinView() {
        pinView.dismissHint();
    }

    private static void logError(Throwable error) {
        storage.DataStore.getInstance().logError(error);
    }

    private void resetMenuState() {
        startSelectingDeparture();
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.resetAddresses();
        }
    }

    private void showCodeAppliedSnackbar() {
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, -1);
        MainActivity activity = this;
        snackbar.setAction(R.string.code_applied_action_msg, view -> activity.onPaymentOptionsClick(view));
        snackbar.show();
    }

    public static void callHandleCreateOrderError(MainActivity activity, Throwable error) {
        activity.handleCreateOrderError(error);
    }

    public static boolean callIsCrewsErrorHandled(MainActivity activity, Throwable error) {
        return isCrewsErrorHandled(activity, error);
    }

    /**
     * Shortcuts are updated only when enabled and no order is active. The subscription joins
     * disposables so it is disposed with the rest.
     */
    private void updateShortcuts() {
        if (NewsRouter.getInstance().areShortcutsEnabled() && !qf.OrdersProvider.getInstance().hasActiveOrders()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            Single addresses = SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = result -> lambdaUpdateShortcuts(this, shortcuts, shortcutManager, (List) result);
            storage.DataStore logger = storage.DataStore.getInstance();
            // The null check on the logger fails at once here, rather than later inside the error
            // callback.
            Objects.requireNonNull(logger);
            Disposable disposable = addresses.subscribe(onLoaded, error -> logger.logError((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Only the exact message "special transport unavailable" resets special transport. Any message
     * starting with "attr error" is shown as is. A null or other message gets the generic error.
     */
    private void handleCreateOrderError(Throwable error) {
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailable();
            mainMenu.resetSpecialTransport();
            mainMenu.setCreateButtonEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showErrorDialog(error.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void updateMenuState() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.updateState();
        }
    }

    private static boolean isOrderErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * The fields are cleared only when both the handler and the runnable are set.
     */
    private void cancelLayoutUpdate() {
        Handler handler = this.layoutHandler;
        if (handler != null) {
            Runnable runnable = this.layoutRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.layoutHandler = null;
                this.layoutRunnable = null;
            }
        }
    }

    /**
     * The dialog is asked at most once per activity instance. The flag is set even when either
     * city is null, so no dialog follows later.
     */
    private void confirmCityChange(CityInfo newCity) {
        if (!cityChangeAsked) {
            cityChangeAsked = true;
            CityInfo currentCity = CityProvider.getInstance().getCurrentCity();
            if (newCity != null && currentCity != null) {
                new alerts.AppDialog.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(CityChangeTexts.build(currentCity.getName(), newCity.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCityChangeConfirmed)
                        .setNegativeButton(android.R.string.no, this::onCityChangeDeclined)
                        .setCancelable(false).show(alerts.AppDialog.Builder.getTag());
            }
        }
    }

    public static void callOnCrewTypesLoaded(MainActivity activity, List types) {
        activity.onCrewTypesLoaded(types);
    }

    /**
     * Each call replaces the handler and runnable fields, so cancelLayoutUpdate can only remove
     * the latest scheduled refresh.
     */
    private void scheduleDelayedUpdate() {
        layoutHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = layoutRunnable = () -> activity.refreshLayout();
        layoutHandler.postDelayed(runnable, 150L);
    }

    /**
     * Runs only for an authorized user. The chain goes bundle, then order reload, then orders for
     * the map, and any error ends in the create-order error handler.
     */
    private void loadOrdersIfNeeded(boolean authorized) {
        if (authorized) {
            qf.OrdersProvider provider = qf.OrdersProvider.getInstance();
            Disposable disposable = provider.loadOrderBundle().subscribeOn(Schedulers.io())
                    .flatMap(response -> reloadOrdersAfterBundle(provider, (CreateOrderBundleResponse) response))
                    .flatMap(crewTypes -> lambdaLoadMapOrders(provider, (Map) crewTypes)).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orders -> deliverOrders(this, (List) orders),
                    error -> callHandleCreateOrderError(this, (Throwable) error));
            disposables.add(disposable);
        }
    }

    private void refreshMenuInfo() {
        mainMenu.refreshInfo();
    }

    /**
     * Each error is passed through isOrderErrorHandled with the same 3000 ms value that
     * withRouteTimeout uses.
     */
    private Publisher withOrderTimeout(Flowable errors) {
        return errors.filter(error -> isOrderErrorHandled(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * autoStart is static, so clearing it here affects every instance before the activity starts.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        autoStart = false;
        context.startActivity(intent);
    }

    public static Publisher callWithRouteTimeout(MainActivity activity, Flowable errors) {
        return activity.withRouteTimeout(errors);
    }

    public static void callOnCodeResponse(MainActivity activity, CodeResponse response) {
        activity.onReferralCodeResponse(response);
    }

    /**
     * Checks run in a fixed order: the feature switch, then client info, then a self-referral
     * guard, then eligibility, then whether the code was already applied.
     */
    private void checkPromoCodes() {
        PromoSettings promoSettings = PromoSettings.getInstance();
        af.PromoCodeProvider promoCodes = af.PromoCodeProvider.getInstance();
        if (!promoSettings.isEnabled()) {
            return;
        }
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        // A code the user entered wins over the one stored in PromoSettings. This value feeds only
        // the self-referral guard below.
        String code = af.PromoCodeProvider.getInstance().getEnteredCode();
        if (code == null || code.isEmpty()) {
            code = promoSettings.getPromoCode();
        }
        String refCodeForSharing = ClientInfoProvider.getInstance().getClientInfo().getRefCodeForSharing();
        // If the code matches the client's own sharing code, ignoring case, the stored promo code
        // is cleared and nothing is sent. The match uses the entered code, or the stored one when
        // none was entered, not the pending code sent later.
        if (code != null && !code.isEmpty() && refCodeForSharing != null && !refCodeForSharing.isEmpty()
                && code.equalsIgnoreCase(refCodeForSharing)) {
            promoSettings.clearPromoCode();
            return;
        }
        boolean canUsePromoCodes = info.isCanUsePromoCodes();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        boolean referralUsed = promoCodes.isReferralUsed();
        // Parsed as "requested, or a non-empty stored code", and also "promo codes allowed, or
        // referral codes allowed and none used yet".
        if ((promoSettings.isCodeRequested() || promoSettings.getPromoCode() != null && !promoSettings.getPromoCode().isEmpty())
                && (canUsePromoCodes || canUseReferralCodes && !referralUsed)) {
            String pendingCode;
            if (promoSettings.getPendingCode() != null && !promoSettings.getPendingCode().isEmpty()) {
                pendingCode = promoSettings.getPendingCode();
            } else {
                pendingCode = promoSettings.getPromoCode();
            }
            String appliedCode = af.PromoCodeProvider.getInstance().getAppliedCode();
            // Nothing is sent when the pending code equals the applied code, so the same code is
            // not applied twice.
            if (pendingCode != null && !pendingCode.isEmpty() && !pendingCode.equals(appliedCode)) {
                // The sending mark is set before the request is subscribed, not after it succeeds.
                promoSettings.markCodeSending();
                String codeToSend = pendingCode;
                Observable request = Observable.timer(3000L, TimeUnit.MILLISECONDS).flatMap(tick -> requestCityStreamAction(promoCodes, codeToSend, (Long) tick))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                Consumer onApplied = response -> callOnPromoCodeApplied(this, promoSettings, codeToSend, (CodeResponse) response);
                storage.DataStore logger = storage.DataStore.getInstance();
                Objects.requireNonNull(logger);
                Disposable disposable = request.subscribe(onApplied, error -> logger.logError((Throwable) error));
                disposables.add(disposable);
            }
        }
    }

    private static MaybeSource loadUserProfile(Boolean authorized) {
        return profile.ProfileProvider.getInstance().loadProfile().firstElement();
    }

    private void updateLocationPanel() {
        AnimationUtils.translateY(locationButtonLayout, calculateCrewTypeHeight());
    }

    /**
     * A null or empty list counts as 0.
     */
    private void updateLoadedCount(List items) {
        loadedItemCount = items != null && !items.isEmpty() ? items.size() : 0;
    }

    /**
     * 8388611 is Gravity.START. Back closes an open start drawer first, then collapses an expanded
     * menu, and only then clears pendingAction and runs the default back.
     */
    private void handleBackPress() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null && drawer.isDrawerOpen(8388611)) {
            closeDrawer();
        } else {
            MainMenuView menu = mainMenu;
            if (menu != null && menu.isExpanded()) {
                collapseMainMenu();
            } else {
                pendingAction = null;
                super.onBackPressed();
            }
        }
    }

    /**
     * Any pending callback is removed first, so only one moveMapToDepartureCity call is ever
     * queued.
     */
    private void scheduleRouteRefresh(long delay) {
        Handler handler = this.delayedHandler;
        if (handler != null) {
            Runnable runnable = this.delayedRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
        }
        this.delayedHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = this.delayedRunnable = () -> activity.moveMapToDepartureCity();
        this.delayedHandler.postDelayed(runnable, delay);
    }

    public static void callLogLoadError(Throwable error) {
        logLoadError(error);
    }

    public static void callUpdateLoadedCount(MainActivity activity, List items) {
        activity.updateLoadedCount(items);
    }

    /**
     * Nothing happens while mainMenu is null; in that case the pending step is also left in place.
     */
    private void updateCrewState(OrderParams step) {
        if (mainMenu != null) {
            applyOrderInfo(step);
            MainMenuView menu;
            ki.MenuState state;
            if (step.isRequirementsStep()) {
                // The requirements state is set only when the step's crew type has at least one
                // requirement. Otherwise the menu state stays as it is.
                CrewType type = crewtypes.CrewTypesProvider.getInstance().findCrewType(step.getCrewTypeId());
                List requirements = jf.RequirementsProvider.getInstance().getRequirements(type);
                if (requirements != null && !requirements.isEmpty()) {
                    menu = mainMenu;
                    if (menu != null) {
                        state = ki.MenuState.SELECTING_REQUIREMENTS;
                        menu.setState(state);
                    }
                }
            } else if (step.isPreOrderTimeStep()) {
                // When pre-order time is not available, the menu falls back to NOTHING_SELECTED.
                if (NewsRouter.getInstance().isPreOrderTimeAvailable()) {
                    menu = mainMenu;
                    if (menu != null) {
                        state = ki.MenuState.SELECTING_PRE_ORDER_TIME;
                        menu.setState(state);
                    }
                } else {
                    menu = mainMenu;
                    if (menu != null) {
                        state = ki.MenuState.NOTHING_SELECTED;
                        menu.setState(state);
                    }
                }
            } else if (step.isAddressStep()) {
                menu = mainMenu;
                if (menu != null) {
                    state = ki.MenuState.NOTHING_SELECTED;
                    menu.setState(state);
                }
            } else if (step.isCrewStep()) {
                menu = mainMenu;
                if (menu != null) {
                    state = ki.MenuState.NOTHING_SELECTED;
                    menu.setState(state);
                }
            } else if (step.isPaymentStep()) {
                menu = mainMenu;
                if (menu != null) {
                    state = ki.MenuState.NOTHING_SELECTED;
                    menu.setState(state);
                }
            } else if (step.isCommentStep()) {
                menu = mainMenu;
                if (menu != null) {
                    state = ki.MenuState.NOTHING_SELECTED;
                    menu.setState(state);
                }
            }
            // The pending step is cleared once handled, so it is applied only one time.
            NewsRouter.getInstance().clearOrderParams();
        }
    }

    private MaybeSource requestCurrentZone(List types) {
        return getPreliminaryInfoSingle();
    }

    private void updateMapPanel() {
        if (!NewsRouter.getInstance().isPinVisible()) {
            AnimationUtils.setVisibleAnimated(pinView, false, null);
        }
        refreshPinAndEnable();
    }

    private static boolean isRouteErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void runStateCheck() {
        MainActivity activity = this;
        runChecks(result -> activity.onStateChecked(result));
    }

    /**
     * The create button is re-enabled and card info is stored even when no token comes back.
     */
    private void handleGooglePayResult(Intent intent) {
        mainMenu.setCreateButtonEnabled(true);
        NewsRouter.getInstance().setGpayUsed(true);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = getGpayToken(paymentData);
        PaymentManager.getInstance().getGpayData().setgPayCardInfo(getGpayCardInfo(paymentData));
        // The token is stored and the Google Pay need cleared only when both payment data and a
        // non-empty token exist.
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getGpayData().setgPayToken(token);
            NewsRouter.getInstance().setNeedsGpay(false);
            requestCrewSelection();
        }
    }

    public static void callOnOrderDataLoaded(MainActivity activity, Order order, List modes) {
        activity.onOrderDataLoaded(order, modes);
    }

    /**
     * Priority is fixed: the bonus state wins over a pending step, and a pending step wins over
     * the promo code check.
     */
    private void handleCurrentState() {
        OrderParams step = NewsRouter.getInstance().getPendingStep();
        if (isBonusEnabled()) {
            df.PaymentSelection.getInstance().setCard(null);
            df.PaymentSelection.getInstance().setBonus(null);
            togglePaymentOptions();
        } else if (step != null && !step.isCompleted()) {
            updateCrewState(step);
        } else {
            checkPromoCodes();
        }
    }

    private MaybeSource loadRouteInfoForZone(TaxophoneTimeZone zone) {
        return getRouteInfoObservable().toMaybe();
    }

    private void hidePinOnStart() {
        pinView.dismissHint();
    }

    private Publisher withRouteTimeout(Flowable errors) {
        return errors.filter(error -> isRouteErrorHandled(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void showCreateOrderError() {
        mainMenu.setCreateButtonEnabled(true);
        if (isScreenVisible()) {
            showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * Steps run strictly in order: transaction, device info, order creation, response check,
     * Google Pay confirmation. A failure at any step goes to onGpayOrderError.
     */
    private void startGooglePay() {
        PaymentManager paymentProvider = PaymentManager.getInstance();
        String deviceId = PaymentManager.getInstance().getDeviceId(this);
        Disposable disposable = paymentProvider.createGpayTransaction()
                .flatMap(transaction -> lambdaSendGpayTransaction(deviceId, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> lambdaSendDeviceInfo((DeviceInfo) deviceInfo)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSuccess(response -> lambdaHandleOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .flatMap(response -> confirmGpayOrder(this, paymentProvider, (OrderForCreatingResponse) response)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> onGpayOrderCreated(this, (Boolean) created), error -> onGpayOrderError(this, (Throwable) error));
        disposables.add(disposable);
    }

    public static MaybeSource callLoadRouteInfoForZone(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.loadRouteInfoForZone(zone);
    }

    public static void callOnPromoCodeApplied(MainActivity activity, PromoSettings promoSettings, String code,
                                              CodeResponse response) {
        activity.onPromoCodeApplied(promoSettings, code, response);
    }

    public static boolean callIsPromoErrorHandled(MainActivity activity, Throwable error) {
        return isPromoErrorHandled(activity, error);
    }

    /**
     * The parent always takes the opposite enabled, clickable and focusable state from the button,
     * so exactly one of the two takes clicks. The parent's alpha drops to 0.65 while the button is
     * disabled.
     */
    private void setLocationButtonEnabled(boolean enabled) {
        View button = locationButton;
        if (button != null) {
            button.setEnabled(enabled);
            locationButton.setClickable(enabled);
            locationButton.setFocusable(enabled);
            View parent = (View) locationButton.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1.0F : 0.65F);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }
}

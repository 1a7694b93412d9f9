package ru.zenrenix.taxophone.view.activities;

import ad.Settings;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import features.FeatureProvider;

import com.google.android.gms.maps.model.LatLng;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ki.DisplayingType;
import ki.MapItem;

import lf.OrdersSource;

import news.NewsRouter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.reactivestreams.Publisher;

import state.StateHolder;

import storage.DataStore;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import se.PaymentManager;

import vf.Session;

import location.LocationProvider;
import af.Network;
import ce.Cache;
import qf.AppState;
import rf.CompanyRepository;
import nd.CustomizationRepository;
import crewtypes.CrewTypesProvider;
import tf.TimeProvider;
import crews.CrewsProvider;
import qh.GeoUtils;
import jf.CrewTypeStorage;
import ke.Converter;

/**
 * Главное окно приложения.
 * Управляет отображением карты, пина адреса, меню, выбором экипажа,
 * предварительным расчётом стоимости и созданием заказов.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {

    // --- Константы ---
    private static final long DELAY_SHOW_MAP = 1000L;
    private static final long DELAY_ON_LOCATION = 2000L;

    // --- Представления ---
    MainMenuView mainMenu;
    private MainMapView mapView;
    private PinView pinView;
    private ProgressBar progressBar;
    private TextView routeLoadingTitle;
    private TextView routeLoadingSubtitle;
    private View emptyView;
    private ConstraintLayout bonusesButton;

    // --- Диалоги и обработчики ---
    private SelectCrewDialog progressDialog;
    private Handler delayHandler2;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;

    // --- Подписки и контейнеры ---
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable crewListSubscription;
    private Disposable crewTypesSubscription;
    private Disposable bonusSubscription;
    private Disposable heightSubscription;
    private Disposable cityInfoSubscription;

    // --- Состояние ---
    private boolean locationRequested;
    private boolean geocodeRequested = false;
    private boolean initialLoadStarted;
    /**
     * While false, subscribeCrewTypes returns without subscribing.
     */
    private boolean autoCenterMap = true;

    /**
     * Runs after centerOnLocation's delay. It re-allows crew types loading and then rechecks which
     * crew data to load.
     */
    private void enableAutoCenter() {
        autoCenterMap = true;
        checkCrewSelection();
        updateMapControls();
    }

    // --- Предварительная стоимость ---
    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        if (mainMenu != null) {
            if (info != null) {
                if (mapView != null) {
                    mapView.setNeedCheckAllPointVisible(true);
                    mapView.refresh();
                }
                mainMenu.setIndeterminateCostState(false);
                PaymentManager.getInstance().updatePaymentState();
                mainMenu.setCostLoading(false);
                mainMenu.updateCostView();

                // The stored subscription makes periodic polling (interval value 60) start once,
                // however many times a preliminary info arrives.
                if (cityInfoSubscription == null) {
                    subscribePreliminaryCost(60L);
                }
                if (pinView != null && NewsRouter.getInstance().isShowingCostOnPin()) {
                    pinView.setShowingCost(true);
                }
            } else {
                mainMenu.setCostLoading(false);
                mainMenu.setIndeterminateCostState(false);
                mainMenu.updateCostView();
            }
        }
    }

    private void onRoutePositionsChanged(MapGeoPosition[] positions) {
        // The route is rebuilt only in route mode while the menu exists and is collapsed.
        if (isRouteMode()) {
            if (mainMenu != null && !mainMenu.isExpanded()) {
                rebuildRoute();
            }
        }
    }

    // --- Стоимость и бонусы ---
    private void subscribeCostUpdates() {
        disposables.add(observeCostUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        update -> onCostUpdate(this, update),
                        DataStore.getInstance()::logError));
    }

    private void subscribeBonusState() {
        bonusSubscription = NewsRouter.getInstance().observeBonusUse()
                .onBackpressureLatest()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        enabled -> onBonusStateChanged(this, enabled),
                        DataStore.getInstance()::logError);
        disposables.add(bonusSubscription);
    }

    public static void dispatchPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.applyPreliminaryInfo(info);
    }

    public static void dispatchCrewTypes(MainActivity activity, List list) {
        activity.onCrewTypesLoaded(list);
    }

    private int calculateBonusCount() {
        // For example, a base count of 100 and an extra count of 20 give 120 when the extra count
        // is included, and 100 otherwise.
        return NewsRouter.getInstance().getBaseCount() + (isBonusCountIncluded()
                ? AppState.getInstance().getExtraCount() : 0);
    }

    private void centerOnLocation(Location location) {
        // Turning auto-centering off stops subscribeCrewTypes from subscribing until
        // enableAutoCenter runs DELAY_ON_LOCATION (2000 ms) later.
        autoCenterMap = false;
        // Route, pin, selected address and cache are reset before the map moves, so the new
        // position starts from an empty state.
        disposeSubscriptions();
        disposePinSubscription();
        LocationProvider.getInstance().resetLocation();
        LocationProvider.getInstance().setManualLocation(true);
        if (pinView != null) pinView.reset();
        if (mapView != null) {
            mapView.clearRoute();
            mapView.setMyLocation(location);
        }
        NewsRouter.getInstance().setSelectedAddress(null);
        Cache.getInstance().clear();

        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        if (mapView != null) {
            // The map is shown after DELAY_SHOW_MAP and moved to the location without the
            // post-geocoding animation.
            mapView.setNeedToAnimateAfterGeocoding(false);
            scheduleMapShow();
            mapView.moveTo(position);
        }
        setFollowingLocation(true);
        new Handler().postDelayed(this::enableAutoCenter, DELAY_ON_LOCATION);
    }

    private void handleLoadError(Throwable error) {
        DataStore.getInstance().logError(error);
        if (mainMenu != null) {
            mainMenu.setCostLoading(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostView();
        }
    }

    private void showMap() {
        if (mapView != null) mapView.setMapVisible(true);
    }

    private void loadPreliminaryCost() {
        disposables.add(NewsRouter.getInstance().loadPreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> dispatchPreliminaryCost(this, info),
                        error -> dispatchPreliminaryError(this, error)));
    }

    private void subscribeCrewPairs() {
        disposables.add(CrewTypesProvider.getInstance().observeCrewTypePair()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        pair -> callOnPairLoaded(this, pair),
                        DataStore.getInstance()::logError));
    }

    public static void dispatchPreliminaryError(MainActivity activity, Throwable error) {
        activity.handleLoadError(error);
    }

    /**
     * The load runs only when cost calculation is enabled and the router needs it. Otherwise a new
     * empty OrderPreliminaryInfo is used without loading.
     */
    private Single getPreliminaryInfoSource() {
        if (isPreliminaryCostDisabled()) {
            return Single.just(new OrderPreliminaryInfo());
        }
        if (NewsRouter.getInstance().needsPreliminaryInfo()) {
            return NewsRouter.getInstance().loadPreliminaryInfo();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    private void onLocationUpdated(Location location) {
        // The map moves only while the tracker is waiting for a location, and only when the
        // network is available. The request flag is cleared in every case.
        if (LocationProvider.getInstance().isWaitingForLocation()) {
            if (mainMenu != null) mainMenu.setLocationAvailable(true);
            if (!Network.getInstance().isUnavailable()) {
                scheduleMapShow();
                moveToLocation(location);
            }
        }
        locationRequested = false;
    }

    private static boolean isRetryableError(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private void openBonusScreen(View anchorView) {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.refresh();

            Bundle params = new Bundle();
            // The event is logged with an empty bundle and flushed at once.
            StateHolder.getInstance().logEvent("on_open_bonus_main", params);
            StateHolder.getInstance().flush();
        }
    }

    private void subscribePreliminaryCost(long interval) {
        cityInfoSubscription = NewsRouter.getInstance().observePreliminaryInfo(interval)
                .retryWhen(flowable -> retryPreliminaryCost(this, flowable))
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPeriodicPreliminaryInfo(this, info),
                        error -> dispatchPreliminaryError(this, error));
        disposables.add(cityInfoSubscription);
    }

    // ==================== Загрузка данных ====================

    /**
     * Подписывается на данные для главного экрана (настройки, компания).
     */
    private void subscribeMainScreenData() {
        // The three sources are combined by buildMainScreenData into one value for the main
        // screen.
        Disposable subscription = Flowable.combineLatest(
                CustomizationRepository.getInstance().observeCustomization(),
                CompanyRepository.getInstance().observeCompany(),
                Settings.getInstance().observeSettingEnabled(),
                (customization, company, enabled) -> packLoadedDataAction(customization, company, enabled)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                dataMap -> forwardCustomization(this, dataMap),
                error -> logMainScreenDataError(error)
        );
        disposables.add(subscription);
    }

    public static Publisher dispatchRetry(MainActivity activity, Flowable flowable) {
        return activity.retryWithDelay(flowable);
    }

    /**
     * Возвращает индекс точки маршрута, соответствующей маркеру.
     */
    private int getRoutePointIndex(MapItem info) {
        // Returns 0 when info or its marker type is null, or when no rule below matches. The
        // pending order is read without a null check, so one must exist.
        int index = 0;
        if (info != null) {
            Integer type = info.getId();
            if (type != null) {
                NewsRouter router = NewsRouter.getInstance();
                // For marker type -101 the index is the destination count minus one, but only with
                // at least two destinations. For example, 3 destinations give 2, and 1 destination
                // gives 0.
                if (type.intValue() == -101) {
                    int destinationAddressesCount = router.getUncreatedOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        index = destinationAddressesCount - 1;
                    }
                } else if (type.intValue() == -103) {
                    // For marker type -103 only the intermediate addresses are scanned; the first
                    // and the last are skipped. A match at list position i yields i - 1. For
                    // example, with 4 addresses and a match at position 2 the result is 1. Lists
                    // of two or fewer addresses give 0.
                    List<AddressBeforeCreating> addresses = router.getUncreatedOrder().getAddresses();
                    if (addresses != null && addresses.size() > 2) {
                        int last = addresses.size() - 1;
                        for (int i = 1; i < last; i++) {
                            AddressBeforeCreating address = addresses.get(i);
                            if (address != null
                                    && GeoUtils.isSamePoint(new LatLng(address.getLatitude(), address.getLongitude()),
                                    info.getPosition())) {
                                return i - 1;
                            }
                        }
                        return index;
                    }
                }
            }
        }
        return index;
    }

    private void updateDisplayingType() {
        if (mainMenu != null) {
            // A selected bus gets its own displaying type. Anything else resets the menu to
            // nothing selected.
            mainMenu.setDisplayingType(CrewTypesProvider.getInstance().isBusSelected()
                    ? DisplayingType.BUS_SELECTED : DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        // A pin that has not been created is collapsed.
        if (pinView != null && !pinView.getCreated()) pinView.setExpanded(false);
        scheduleRouteRefresh(500L);
        subscribeCacheableTiles();
    }

    private Publisher retryAfterError(Flowable<Throwable> errors) {
        return errors.filter(error -> isRetryableError(this, error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void applyBonusUsage(PaymentManager paymentManager, boolean useBonus) {
        if (useBonus) {
            paymentManager.setUseBonus(true);
            onBonusEnabled();
        } else {
            // Disabling clears the checked flag as well as the use flag. Enabling sets only the
            // use flag.
            paymentManager.setBonusChecked(false);
            paymentManager.setUseBonus(false);
            onBonusDisabled();
        }
    }

    // --- Параметры заказа ---
    private void applyOrderInfo(OrderParams orderParams) {
        // Null or already handled params are ignored.
        if (orderParams == null || orderParams.isHandled()) return;

        String token = Session.getInstance().getToken();
        // When the session token differs from the one stored with the params, they are dropped
        // without applying anything. With no session token they are applied whatever their token.
        if (token != null && !token.equals(orderParams.getToken())) {
            NewsRouter.getInstance().clearOrderParams();
            return;
        }

        UncreatedOrder pendingOrder = NewsRouter.getInstance().getUncreatedOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (orderParams.getAddresses() != null && !orderParams.getAddresses().isEmpty()) {
            pendingOrder.setAddresses(orderParams.getAddresses());
        }
        // Crew type id 0 means no crew type, so none is selected. An id that finds no crew type
        // leaves the selection unchanged.
        if (orderParams.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypesProvider.getInstance().findCrewType(orderParams.getCrewTypeId());
            if (crewType != null) CrewTypesProvider.getInstance().selectCrewType(crewType);
        }
        if (orderParams.getComment() != null && !orderParams.getComment().isEmpty()) {
            pendingOrder.setComment(orderParams.getComment());
        }
        if (orderParams.getPhone() != null && !orderParams.getPhone().isEmpty()) {
            pendingOrder.setPhoneToDial(orderParams.getPhone());
        }
        if (orderParams.getFlightNumber() != null && !orderParams.getFlightNumber().isEmpty()) {
            pendingOrder.setFlightNumber(orderParams.getFlightNumber());
        }
        // Crew options are saved only together with a non-zero crew type id.
        if (orderParams.getCrewOptions() != null && !orderParams.getCrewOptions().isEmpty()
                && orderParams.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypesProvider.getInstance().findCrewType(orderParams.getCrewTypeId());
            CrewTypeStorage.getInstance().saveOptions(crewType, orderParams.getCrewOptions());
        }
        if (orderParams.getDepartureTime() != null) {
            pendingOrder.setDepartureTime(orderParams.getDepartureTime());
        }
        // The bonus flag is copied in every case, unlike the other fields, which are kept when the
        // params leave them empty.
        paymentOptions.setUseBonus(orderParams.useBonus());

        // Cash takes precedence over cashless, and cashless over card. Card needs a non-empty card
        // id. If none applies, the payment mode is left as it was.
        if (orderParams.useCash()) {
            paymentOptions.setUseCash();
        } else if (orderParams.useCashless()) {
            paymentOptions.setUseCashless();
        } else if (orderParams.useCard() && orderParams.getCardId() != null && !orderParams.getCardId().isEmpty()) {
            paymentOptions.setUseCard(orderParams.getCardId());
        }
        // Params are cleared on this path and on the token-mismatch path alike.
        NewsRouter.getInstance().clearOrderParams();
    }

    // --- Экипажи ---
    private void checkCrewSelection() {
        // Crew data loads only when the feature is on, crews exist or a bus is selected, and the
        // app is not busy.
        if (!FeatureProvider.getInstance().isCrewsOnMapEnabled()) return;
        if (!CrewsProvider.getInstance().hasCrews() && !CrewTypesProvider.getInstance().isBusSelected()) return;
        if (AppState.getInstance().isBusy()) return;

        String token = Session.getInstance().getToken();
        setTaxiNewsVisibility((int) Converter.getInstance().countFor(token));
        // Main-screen crews use the crew list; otherwise crew types are loaded.
        if (isMainScreenCrewsShown()) {
            subscribeCrewList();
        } else {
            subscribeCrewTypes();
        }
    }

    public static void dispatchNewsCount(MainActivity activity, int count) {
        activity.setTaxiNewsVisibility(count);
    }

    private CrewType getSingleHiddenCrewType() {
        if (mainMenu != null) {
            return mainMenu.getSingleHiddenCrewType();
        }
        return null;
    }

    private void resetDisplayAfterDelay() {
        // mainMenu is used without a null check, so it must already be set when the geocode
        // runnable fires.
        mainMenu.restoreState();
        setDisplayingEnabled(true);
        geocodeRequested = false;
    }

    private void hideCostIndicator(OrderPreliminaryInfo info) {
        if (info != null && mainMenu != null) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostView();
        }
    }

    private void subscribeCrewList() {
        if (!FeatureProvider.getInstance().isCrewsOnMapEnabled()) return;
        // A non-null field means a subscription exists, so a second call does nothing.
        if (crewListSubscription != null) return;

        crewListSubscription = CrewsProvider.getInstance().observeCrewList()
                .retryWhen(flowable -> retryCrewList(this, flowable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewList -> onCrewListLoaded(crewList), DataStore.getInstance()::logError);
        disposables.add(crewListSubscription);
    }

    /**
     * Открывает окно выбора экипажа либо сразу переходит к оплате.
     */
    private void requestCrewSelection() {
        isOrderCancelled();
        NewsRouter newsRouter = NewsRouter.getInstance();

        // With crews shown on the main screen and the order ready, the crew picker is skipped and
        // payment starts right away.
        if (isMainScreenCrewsShown() && newsRouter.isReadyToOrder()) {
            startGooglePay();
        } else {
            if (progressDialog != null) progressDialog.dismiss();
            // The map is paused and the menu collapsed before the crew screen opens. showMenu and
            // onMenuDismissed run when it closes.
            if (mapView != null) mapView.setPaused(true);
            if (mainMenu != null) mainMenu.collapse();
            NewsRouter.getInstance().prepareOrder();
            logCreateOrderClick();

            SelectCrewActivity.start(this, this::showMenu, this::onMenuDismissed);
            scheduleResetDisplayingType();
        }
    }

    private void subscribeMenuHeight() {
        heightSubscription = mainMenu.getHeightMeasureSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(height -> forwardBottomMargin(this, height), DataStore.getInstance()::logError);
        disposables.add(heightSubscription);
    }

    // --- Управление UI ---
    private void hideMainPanel() {
        setDisplayingEnabled(false);
    }

    private void onMenuButtonClick(View view) {
        openSideMenu();
    }

    private void handleLoadError2(Throwable error) {
        DataStore.getInstance().logError(error);
        if (mainMenu != null) {
            mainMenu.setCostLoading(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostView();
        }
    }

    private void subscribeCrewTypes() {
        // Also skipped while auto-centering is off after a manual move to a location.
        if (crewTypesSubscription != null || !autoCenterMap) return;

        crewTypesSubscription = CrewsProvider.getInstance().observeCrewTypes()
                .retryWhen(flowable -> retryCrewTypes(this, flowable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> dispatchCrewTypes(this, crewTypes), DataStore.getInstance()::logError);
        disposables.add(crewTypesSubscription);
    }

    private void saveCurrentOrderId() {
        CreatedOrder order = NewsRouter.getInstance().getCurrentOrder();
        // Only positive ids are stored; 0 or negative ids are ignored.
        if (order != null && order.getOrderId() > 0L) {
            NewsRouter.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
        }
    }

    private void subscribeRoutePositions() {
        disposables.add(NewsRouter.getInstance().observeRoutePositions()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> dispatchRoutePositions(this, positions), DataStore.getInstance()::logError));
    }

    public static void dispatchRoutePositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onRoutePositionsChanged(positions);
    }

    /**
     * Скрывает индикаторы загрузки.
     */
    private void hideLoadingViews() {
        // All four views are used without null checks, so they must be initialised first.
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        routeLoadingTitle.setVisibility(View.GONE);
        routeLoadingSubtitle.setVisibility(View.GONE);
    }

    private void onMainButtonClick(View view) {
        if (isMenuAvailable()) {
            showMenuScreen();
        } else if (isMenuAvailable() && mainMenu != null) {
            openSideMenu();
        }
    }

    private void showMenu() {
        if (mainMenu != null) mainMenu.setPanelVisible(true);
    }

    private Maybe getTimeZoneSource() {
        // Prior orders load the time zone; other orders use the time zone already held by
        // TimeProvider.
        return (NewsRouter.getInstance().getUncreatedOrder().isPrior()
                ? TimeProvider.getInstance().loadTimeZone()
                : Single.just(TimeProvider.getInstance().getTimeZone())).toMaybe();
    }

    private void subscribeVtmInfo() {
        disposables.add(Session.getInstance().observeVtmInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onVtmChangedAction(this, info), DataStore.getInstance()::logError));
    }

    public static CompletableSource dispatchPaymentSource(PaymentManager paymentManager, List list) {
        return paymentSourceOf(paymentManager, list);
    }

    private void initHandlers() {
        geocodeHandler = new Handler();
        geocodeRunnable = this::resetDisplayAfterDelay;
    }

    private static boolean isRetryableCrewError(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private void onMenuDismissed() {
        if (mainMenu != null) mainMenu.onCrewSelectionClosed();
    }

    private void subscribeTimeZone() {
        disposables.add(TimeProvider.getInstance().loadTimeZone().toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> forwardTimeZone(this, zone), DataStore.getInstance()::logError));
    }

    private void requestInvoice(CreateInvoiceParam param) {
        showInvoiceProgress();
        disposables.add(PaymentManager.getInstance().createInvoice(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showPaymentSuccess(result),
                        error -> onInvoiceError(this, error)));
    }

    /**
     * Планирует отображение карты через {@link #DELAY_SHOW_MAP} мс.
     */
    private void scheduleMapShow() {
        disposables.add(Completable.timer(DELAY_SHOW_MAP, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::showMap,
                        DataStore.getInstance()::logError));
    }

    public static MaybeSource dispatchOrdersSource(OrdersSource source, List list) {
        return ordersSourceOf(source, list);
    }

    public static void dispatchPreliminaryCost(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    private void initBonusButton() {
        bonusesButton = findViewById(R.id.bonuses_button);

        ImageView iconView = bonusesButton.findViewById(R.id.bonus_icon);
        iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));

        TextView supView = bonusesButton.findViewById(R.id.bonuses_sup_title);
        // setFirstBaselineToTopHeight exists only from API level 28, hence the version check.
        if (Build.VERSION.SDK_INT >= 28) {
            supView.setFirstBaselineToTopHeight(0);
        }
        supView.setText(R.string.select_payment_options_bonus);
    }

    private Publisher retryCrewsAfterError(Flowable<Throwable> errors) {
        return errors.filter(error -> isRetryableCrewError(this, error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void showPaymentSuccess(Boolean result) {
        hideLoadingViews();
        RequestErrorDialog dialog = new RequestErrorDialog(RequestErrorDialog.ErrorType.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
    }
}

package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import state.StateHolder;

import bonuses.BonusProvider;

import bus.BusProvider;

import company.CompanyProvider;

import crews.CrewsProvider;

import storage.DataStore;

import dialogs.FundsDialog;
import dialogs.OrderDialog;
import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import features.FeatureProvider;

import geo.GeoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import ki.DisplayingType;
import ki.MenuState;

import news.NewsRouter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import com.tbruyelle.rxpermissions2.Permission;

import cd.PromoSettings;

import profile.ProfileProvider;

import transport.RouteTransportManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.ViewHeightUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import screens.ScreenNames;

import af.PromoCodeProvider;

import qh.CollectionUtils;

import vtm.VtmProvider;

public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener
{

    /**
     * Static so that start2 and startWithRoute can set it before the new activity instance exists;
     * every instance in the process shares it.
     */
    private static boolean autoStart;
    /**
     * Set by startWithRoute and consumed once by applyRouteSuggestions, which always clears it
     * afterwards.
     */
    private static RouteInfo routeInfo;

    private View bottomSheetView;

    private MainMapView mapView;

    MainMenuView mainMenu;

    private View bottomPanel;

    private TextView counterText;

    private boolean initialLoadStarted;

    private PinView pinView;

    private boolean locationPermissionHandled;

    private SelectCrewDialog progressDialog;

    private Disposable crewsSubscription;
    private Disposable crewListSubscription;
    private Disposable addressSubscription;
    private Handler delayHandler2;
    private Runnable pendingRunnable2;
    private Disposable profileSubscription;

    private int activeRoadEventCount;
    private int mapCount;

    /**
     * Every long-lived subscription in this class is added here.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void handlePreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) {
        subscribeDrawerState();
    }

    /**
     * The map refresh is requested right away, not after the drop animation finishes.
     */
    private void updatePinAfterGeocode() {
        if (pinView != null && pinView.isLifted()) {
            pinView.lower(() -> hidePinOnStart());
            refreshMapIfReady();
        }
    }

    private SingleSource buildCrewsSingle(List crewInfoList) {
        return createCrewsMapSingle().subscribeOn(Schedulers.io());
    }

    /**
     * Applies the static route info to RouteTransportManager at most once, because routeInfo is nulled on
     * every path, including when it was already null.
     */
    private void applyRouteSuggestions() {
        if (routeInfo != null) {
            RouteTransportManager settings = RouteTransportManager.getInstance();

            List<RouteSuggest> sourceRouteSuggests = routeInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(sourceRouteSuggests)) {
                List<RouteTransportSuggest> newSuggests = new ArrayList<>();

                for (RouteSuggest routeSuggest : sourceRouteSuggests) {
                    long routeId = routeSuggest.getRouteId();
                    boolean isBackWay = routeSuggest.isBackWay();

                    Route route = settings.getRoute(routeId);
                    if (route != null) {
                        // The flag is inverted on purpose: a suggestion marked as back way becomes
                        // a RouteTransportSuggest built with false.
                        newSuggests.add(new RouteTransportSuggest(route, !isBackWay));
                    }
                }

                // Route ids the provider does not know are dropped. The stored suggestions are
                // replaced even if every id was dropped, which leaves an empty list.
                settings.setRouteSuggests(newSuggests);

                if (!CollectionUtils.isEmpty(newSuggests)) {
                    // The first surviving suggestion becomes the selected route. The menu is
                    // refreshed only when at least one survived.
                    RouteTransportSuggest routeSuggest = newSuggests.get(0);
                    settings.setSelectedRoute(routeSuggest.getRoute());
                    if (mainMenu != null) {
                        mainMenu.refreshRoutes();
                    }
                }
            }

            Long sourceStopId = routeInfo.getSourceStopId();
            // A stop id of null or 0 counts as absent and leaves the current stop untouched.
            if (sourceStopId != null && sourceStopId != 0) {
                Stop stop = settings.getStop(sourceStopId);
                if (stop != null) {
                    settings.setSourceStop(stop);
                }
            }

            Long destStopId = routeInfo.getDestStopId();
            if (destStopId != null && destStopId != 0) {
                Stop stop = settings.getStop(destStopId);
                if (stop != null) {
                    settings.setDestinationStop(stop);
                }
            }
        }

        routeInfo = null;
    }

    public static void start2(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        autoStart = true;
        context.startActivity(intent);
    }

    public static ObservableSource requestCityStreamAction(PromoCodeProvider stub, String name, Long crewId) {
        return requestCityStream(stub, name, crewId);
    }

    public static void onSwitchStateChangedAction(MainActivity stub, boolean value) {
        stub.onSwitchStateChanged(value);
    }

    /**
     * Returns the input list itself when it is null or empty or no crew type is selected.
     * Otherwise it returns a new list holding only crews whose group id equals the selected type
     * id, without null entries.
     */
    private List filterCrewsBySelectedType(List crews) {
        CrewType type = getSelectedCrewType();
        if (crews != null && !crews.isEmpty() && type != null) {
            List filtered = new ArrayList<>();
            for (CrewInfo info : (List<CrewInfo>) crews) {
                if (info != null && info.getCrewGroupId() == type.getCrewTypeId().intValue()) {
                    filtered.add(info);
                }
            }
            return filtered;
        }
        return crews;
    }

    /**
     * Order creation is reset before the error is classified, so every branch starts with the
     * creation state cleared.
     */
    private void handleOrderCreateAccountError(Throwable exception) {
        NewsRouter.getInstance().resetOrderCreation();
        if (exception instanceof OrderCreator.NoFundsException) {
            showFundsDialog(createFundsListener());
        } else if (exception instanceof AuthManager.NotAuthorizedException) {
            onNotAuthorized();
        } else {
            showCreateOrderError();
        }
    }

    private void bindMainMenu() {
        if (mainMenu != null) {
            attachMenu(mainMenu);
        }
    }

    /**
     * A null map and an empty map both count as 0.
     */
    private void updateCountFromMap(Map map) {
        mapCount = (map == null || map.isEmpty()) ? 0 : map.size();
    }

    private void logAuctionCrewGroupSelect() {
        StateHolder stateHolder = StateHolder.getInstance();
        stateHolder.logEvent("on_auction_crewgroup_select", new Bundle());
    }

    public static void startWithRoute(Context context, RouteInfo route) {
        routeInfo = route;
        autoStart = true;
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void updateCountFromMapAction(MainActivity stub, Map map) {
        stub.updateCountFromMap(map);
    }

    public static void onCrewsErrorAction(MainActivity stub, Throwable exception) {
        stub.onCrewsError(exception);
    }

    private void finishWithResult() {
        hideKeyboard();
        setResult(1);
        finish();
    }

    /**
     * For a registered user, missing or stale authorization opens AuthActivity, and the result is
     * true only if authorized with no reauthorization required. Otherwise the plain authorization
     * flag is returned.
     */
    private boolean checkAuthorized(final Boolean aBoolean) {
        boolean isAuthorized = ProfileProvider.getInstance().isAuthorized();
        if (isRegisteredUser()) {
            boolean isReauthorizationRequired = ProfileProvider.getInstance().isReauthorizationRequired();
            if (!isAuthorized || isReauthorizationRequired) {
                AuthActivity.start(this, true);
            }
            return isAuthorized && !isReauthorizationRequired;
        }

        return isAuthorized;
    }

    private void onMapPositionSelected(MapGeoPosition position) {
        moveMapToPosition(position);
    }

    /**
     * The map argument is not read. The count comes from mapCount, which the order stream stores
     * one step earlier. For example, 2 road events and 3 map entries give a counter of 5.
     */
    private void updateBottomVisibility(Map map) {
        int total = activeRoadEventCount + mapCount;

        boolean isAlwaysVisible = FeatureProvider.getInstance().isOrdersPanelAlwaysVisible();

        int visibility;
        if (isAlwaysVisible) {
            visibility = View.VISIBLE;
        } else {
            // Without the always-visible feature, the panel hides only when the total is 0. The
            // counter text is updated either way.
            visibility = total > 0 ? View.VISIBLE : View.GONE;
        }
        bottomPanel.setVisibility(visibility);

        setCounterText(total, counterText);
    }

    /**
     * Only the kinds "referral" and "promo" are logged. Null, empty or other kinds are ignored.
     */
    private void logPromoKind(String kind) {
        if (kind != null && !kind.isEmpty()) {
            if (kind.equals("referral")) {
                StateHolder.getInstance().logReferralCodeApplied();
            } else if (kind.equals("promo")) {
                StateHolder.getInstance().logPromoCodeApplied();
            }
        }
    }

    /**
     * Posted to the main looper, so it is safe to call from any thread. The reset runs after 1
     * second.
     */
    private void scheduleResetDisplayingType() {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> resetDisplayingType(),
                1000L
        );
    }

    public static SingleSource continueOrderCreationAction(MainActivity stub, GeoProvider geo, OrderForCreatingResponse response) {
        return stub.continueOrderCreation(geo, response);
    }

    /**
     * Returns the list's own instance equal to the given city, searching the VTM info cities first
     * and then getCities(false). Null entries are skipped. The argument itself is returned when
     * nothing matches.
     */
    private CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtmInfo = VtmProvider.getInstance().getVtmInfo();
        if (vtmInfo == null) return city;

        List vtmCities = vtmInfo.getCities();
        // With no VTM cities, the second list is not consulted at all.
        if (vtmCities == null || vtmCities.isEmpty()) {
            return city;
        }

        for (CityInfo cityInfo: (List<CityInfo>) vtmCities) {
            if (cityInfo == null) continue;
            if (cityInfo.equals(city)) {
                return cityInfo;
            }
        }

        List otherCities = VtmProvider.getInstance().getCities(false);
        for (CityInfo cityInfo: (List<CityInfo>) otherCities) {
            if (cityInfo == null) continue;
            if (cityInfo.equals(city)) {
                return cityInfo;
            }
        }

        return city;
    }

    private static MaybeSource buildPaymentOptions(Boolean isFirstUpdate) {
        return NewsRouter.getInstance().getPaymentOptionsUpdates().toSingleDefault(Boolean.TRUE).toMaybe();
    }

    private void selectPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private static boolean isSessionErrorAction(MainActivity stub, Throwable throwable) {
        return stub.isSessionError(throwable);
    }

    private void logCreateOrderClick() {
        StateHolder.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Each guard returns without subscribing. The non-null check on profileSubscription keeps the
     * profile from loading twice, and nothing here resets it, so it loads once per activity
     * instance.
     */
    private void subscribeProfileUpdates() {
        if (!ProfileProvider.getInstance().isAuthorized()) {
            return;
        }
        if (!BonusProvider.getInstance().isEnabled() && !BusProvider.getInstance().isBusMode()) {
            return;
        }
        if (FeatureProvider.getInstance().isSpecialModeEnabled()) {
            return;
        }
        if (profileSubscription != null) {
            return;
        }

        profileSubscription = ProfileProvider.getInstance().loadProfile().ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onProfileLoaded(), throwable -> onProfileLoadError((Throwable) throwable));

        // Added to disposables so the load is disposed together with the other subscriptions.
        this.disposables.add(profileSubscription);
    }

    public static Publisher withOrderTimeoutAction(MainActivity stub, Flowable upstream) {
       return stub.withOrderTimeout(upstream);
    }

    private AnimationListeners.OnFinish wrapAnimationCallback(AnimationListeners.OnFinish callback) {
        return () -> applyAnimationAndPadding(callback);
    }

    /**
     * At most 5 dynamic shortcuts in total, counting those already in infos. If infos holds 2,
     * only the 3 most used addresses in the current city are added. Later addresses are still
     * iterated but skipped.
     */
    private void updateShortcuts(List<ShortcutInfo> infos, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            CityInfo city = VtmProvider.getInstance().getCurrentCity();
            addresses = SavedAddressesProvider.getInstance().filterByCity(addresses, city);
            Collections.sort(addresses, new HistoryAddress.UsageComparator());

            for (HistoryAddress address : addresses) {
                String name = address.getName();
                // Addresses without a name get no shortcut, because the name is the shortcut
                // label.
                if (name != null && !name.isEmpty()) {
                    final int maxDynamicShortcuts = 5;
                    int dynamic0 = infos.size();
                    if (dynamic0 < maxDynamicShortcuts) {
                        // The address id, as a string, is the shortcut id, so a later call with
                        // the same address keeps the same id.
                        final String shortcutId = "" + address.getId();
                        Intent intentMain = createAddressIntent(address.getId().intValue());

                        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, shortcutId)
                                .setShortLabel(name)
                                .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                                .setIntent(intentMain)
                                .build();

                        infos.add(shortcut);
                    }
                }
            }

            // Existing dynamic shortcuts are removed before the new set is published. A null or
            // empty address list only removes them.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(infos);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    private void resetPinView() {
        pinView.resetProgress();
        pinView.updateAddress();
    }

    private Publisher applyErrorAndTimeout(Flowable upstream) {
        // Retry after a 3 second pause while the error is not fatal
        return upstream
                .filter(throwable -> isSessionErrorAction(this, (Throwable) throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void logPreScreenOpen() {
        NewsRouter dataStore = NewsRouter.getInstance();

        boolean isScreenLayout = dataStore.isPreScreenEnabled();
        if (isScreenLayout) {
            StateHolder.getInstance().logEvent("on_pre_screen_open", new Bundle());
        }
    }

    private void subscribeOrderStream() {
        NewsRouter dataStore = NewsRouter.getInstance();

        if (!ProfileProvider.getInstance().isAuthorized()) {
            return;
        }

        if (!dataStore.isOrdersPollingEnabled()) {
            return;
        }

        // Step order matters: updateCountFromMapAction must run before
        // lambdaUpdateBottomVisibility, because the latter reads mapCount. Runs only for an
        // authorized user with order polling enabled.
        crewsSubscription = dataStore.observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(upstream -> withOrderTimeoutAction(this, (Flowable) upstream))
                .doOnNext(list -> lambdaOnCrewsLoaded(this, (List) list))
                .subscribeOn(Schedulers.io())
                .retryWhen(upstream -> withRetryTimeoutAction(this, (Flowable) upstream))
                .flatMapSingle(list -> callBuildCrewsSingle(this, (List) list))
                .doOnNext(map -> updateCountFromMapAction(this, (Map) map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        map -> lambdaUpdateBottomVisibility(this, (Map) map),
                        throwable -> handleLoadErrorAction(this, (Throwable) throwable)
                );

        this.disposables.add(crewsSubscription);
    }

    public static void onPermissionResultAction(MainActivity stub, Permission permission) {
        stub.onPermissionResult(permission);
    }

    /**
     * Bus mode takes precedence over special mode. AUTO applies when neither is on.
     */
    private CrewTypesSwitch.Selection getCrewTypesSwitchMode() {
        if (BusProvider.getInstance().isBusMode()) {
            return CrewTypesSwitch.Selection.BUS;
        }
        if (FeatureProvider.getInstance().isSpecialModeEnabled()) {
            return CrewTypesSwitch.Selection.SPECIAL;
        }
        return CrewTypesSwitch.Selection.AUTO;
    }

    private void refreshOrderViews() {
        refreshOrderPanel();
        refreshMapMarkers();
    }

    /**
     * The pin stays locked while the user is not authorized. The geocode flag is cleared before
     * the pin drops.
     */
    private void onGeocodeFinished() {
        pinView.setLocked(!ProfileProvider.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isLifted()) {
            pinView.lower(() -> resetPinView());
        }
    }

    private void markCrewListLoaded(List crews) {
        CrewsProvider.getInstance().setLoaded(true);
        if (mapView != null) {
            mapView.refreshCrews();
        }
    }

    private void openOrderScreen() {
        StateHolder stateHolder = StateHolder.getInstance();

        stateHolder.logScreen(this, ScreenNames.MAIN, this.getClass(), new Bundle());
    }

    private void subscribeCrewList() {
        if (!ProfileProvider.getInstance().isAuthorized()) {
            return;
        }

        CrewsProvider crewsProvider = CrewsProvider.getInstance();
        if (!crewsProvider.isEnabled()) {
            return;
        }

        // Built only once while crewListSubscription is set. Errors are only logged, and they end
        // this subscription.
        if (crewListSubscription == null) {
            Flowable flowable = crewsProvider.observeCrews().ignoreElement()
                    .retryWhen(upstream -> applyErrorAndTimeoutAction(this, (Flowable) upstream))
                    .subscribeOn(Schedulers.io())
                    .andThen(crewsProvider.getRefreshSignal())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            DataStore dataStore = DataStore.getInstance();
            crewListSubscription = flowable.subscribe(
                    list -> markCrewListLoaded((List) list),
                    throwable -> dataStore.logError((Throwable) throwable)
            );
            this.disposables.add(crewListSubscription);
        }
    }

    public static void onPreliminaryInfoLoadedAction(MainActivity stub, OrderPreliminaryInfo info) {
        stub.onPreliminaryInfoLoaded(info);
    }

    public static Publisher applyPreliminaryRetryAction(MainActivity stub, Flowable upstream) {
        return stub.applyPreliminaryRetry(upstream);
    }

    /**
     * Both actions clear the pending funds request, so closing the dialog and filling funds leave
     * the same state.
     */
    private FundsDialog.Listener createFundsListener() {
        return new FundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                NewsRouter.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onClose() {
                NewsRouter.getInstance().setFundsRequest(null);
            }
        };
    }

    /**
     * Lifts only a pin that is not already lifted.
     */
    private void hidePinIfNeeded() {
        if (pinView != null) {
            if (!pinView.isLifted()) {
                pinView.lift(false);
            }
        }
    }

    /**
     * Enabling main mode first resets any address selection, then takes one of two routes
     * depending on Google Pay availability. Disabling dismisses the progress dialog and collapses
     * the menu.
     */
    private void setMainMode(final boolean value) {
        if (value) {
            resetAddressSelection();

            if (isGooglePayAvailable()) {
                showPaymentButtons();

                if (mainMenu != null) {
                    mainMenu.setCollapsed(false);

                    // The displaying type is cleared only when something is selected, which avoids
                    // a redundant reset.
                    if (mainMenu.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        clearDisplayingType();
                    }
                }
            } else {
                NewsRouter.getInstance().setMainModeEnabled(true);
                NewsRouter.getInstance().setOrderEditing(false);
                updatePaymentInfo();
                requestCrewSelection();
            }
            if (mapView != null) {
                mapView.setInteractive(true);
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mainMenu.setCollapsed(true);
        }
    }

    /**
     * The keys must match the ones read in onLoadedDataReceived, or the values arrive there as
     * null.
     */
    private static HashMap packLoadedData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        HashMap map = new HashMap<>();
        map.put("customization", customization);
        map.put("taxiCompanyTimestamped", timestamped);
        map.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return map;
    }

    /**
     * Logs "fast" or "full" under the key "mode".
     */
    private void logScreenMode() {
        Bundle bundle = new Bundle();
        String screenModeParam = "mode";

        NewsRouter dataStore = NewsRouter.getInstance();
        boolean isFastMode = dataStore.isFastMode();
        String modeFast = "fast";
        String modeFull = "full";

        String screenMode = isFastMode ? modeFast : modeFull;

        bundle.putString(screenModeParam, screenMode);

        StateHolder stateHolder = StateHolder.getInstance();
        stateHolder.logEvent("main_screen_mode", bundle);
    }

    public static MaybeSource requestRoutesAction(RouteTransportManager routes, List list) {
        return loadStopsAfterList(routes, list);
    }

    public static void onVtmChangedAction(MainActivity stub, VtmInfo newVtmInfo) {
        stub.onVtmInfoChanged(newVtmInfo);
    }

    /**
     * The order is opened only if it exists and is not completed. Cancelling clears it and returns
     * to the main screen.
     */
    private OrderDialog.Listener createOrderDialogListener() {
        return new OrderDialog.Listener() {
            @Override
            public void onOpenOrder() {
                ActiveOrder currentOrder = NewsRouter.getInstance().getCurrentOrder();
                if (currentOrder != null && !currentOrder.isCompleted()) {
                    MainActivity.this.openOrder(currentOrder);
                }
            }

            @Override
            public void onCancelOrder() {
                NewsRouter.getInstance().clearCurrentOrder();
                NewsRouter.getInstance().setOrderDialogShown(false);
                MainActivity.this.showMainScreen();
            }

            @Override
            public void onOptionSelected(int index) {
                MainActivity.this.onOptionSelected(index);
            }
        };
    }

    private static ObservableSource requestCityStream(PromoCodeProvider searchProvider, String name, Long vtmId) {
        return searchProvider.activateCode(name).toObservable();
    }

    private static CompletableSource loadCrewsForType(GeoProvider geo, List crews) {
        return geo.reload(true).ignoreElements();
    }

    /**
     * Unpacks the map built by packLoadedData. Each value is cast back to its original type.
     */
    private void onLoadedDataReceived(HashMap map) {
        onCustomizationLoaded((Customization) map.get("customization"),
                (TaxiCompanyTimestamped) map.get("taxiCompanyTimestamped"),
                (Boolean) map.get("serverTimeCheckSucceed"));
    }

    /**
     * Crew groups load first and geo data reloads after them. Only full success refreshes crew
     * groups and company info. A failure is just logged.
     */
    private void loadRoutes() {
        GeoProvider geo = GeoProvider.getInstance();
        Completable completable = CompanyProvider.getInstance().loadCrewGroups()
                .flatMapCompletable(list -> loadCrewsForType(geo, (List) list))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DataStore dataStore = DataStore.getInstance();
        Disposable disposable = completable
                .subscribe(
                        () -> refreshAfterAuth(),
                        throwable -> dataStore.logError((Throwable) throwable)
                );

        this.disposables.add(disposable);
    }

    /**
     * Handler() with no looper binds to the calling thread's looper, so this must run on a thread
     * that has one.
     */
    private void scheduleDelayedCheck() {
        delayHandler2 = new Handler();
        pendingRunnable2 = () -> runDelayedCheck();
        delayHandler2.postDelayed(pendingRunnable2, 500L);
    }

    public static Publisher applyErrorAndTimeoutAction(MainActivity stub, Flowable upstream) {
        return stub.applyErrorAndTimeout(upstream);
    }

    public static MaybeSource requestRouteStopsAction(RouteTransportManager routes, Integer value) {
        return loadTransportAfterCount(routes, value);
    }

    private int getBottomPanelsHeight() {
        return ViewHeightUtils.combineHeights(ViewHeightUtils.getViewHeight(mainMenu.getTabsAndButtonView()
                .getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0);
    }

    /**
     * The stored code is cleared before the new one is set. The snackbar is shown before the kind
     * is logged.
     */
    private void onPromoCodeApplied(PromoSettings profile, String code, CodeResponse response) {
        profile.clearPromoCode();
        profile.setPromoCode(code);
        showCodeAppliedSnackbar();
        logPromoKind(response.getKind());
    }

    private void refreshAfterAuth() {
        updateCrewGroups();
        updateCompanyInfo();
    }

    private static void reportError(Throwable throwable) {
        DataStore.getInstance().logError(throwable);
    }

    /**
     * Removes the map view only when it is attached to a ViewGroup, so it can be added to another
     * parent.
     */
    private void detachMapView() {
        View view = mapView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    /**
     * Nulling the field makes repeated calls no-ops.
     */
    private void disposeAddressSubscription() {
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
    }

    public static MaybeSource requestCrewsObservableAction(MainActivity stub, List list) {
        return stub.requestCrewsObservable(list);
    }

    public static void onCrewsLoadErrorAction(MainActivity stub, Throwable exception) {
        stub.onCrewsLoadError(exception);
    }

    private LocationActivity.LocationListener createLocationListener() {
        return location -> onLocationFound(location);
    }

    /**
     * The caller's callback runs first, then the map padding is set from the menu's current child
     * height.
     */
    private void applyAnimationAndPadding(AnimationListeners.OnFinish callback) {
        if (callback != null) {
            callback.onFinished();
        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    /**
     * Location results always reach onLocationPermissionResult. Storage results are forwarded only
     * below API 33. On newer releases they are ignored here.
     */
    private void onPermissionResult(Permission permission) {
        if (!permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            if (Build.VERSION.SDK_INT < 33 && (permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(permission);
            }
        } else {
            onLocationPermissionResult(permission);
            // Ask for the current location once, after the first location grant
            if (permission.granted && !locationPermissionHandled && !LocationProvider.getInstance().isLocationKnown()) {
                // Set before prompting, so later grants in this instance do not prompt again.
                locationPermissionHandled = true;
                showLocationPrompt();
            }
        }
    }

    /**
     * A margin of 0 or less changes nothing. The container margin adds small_margin: 120 px with
     * an 8 px small_margin gives 128 px.
     */
    private void setBottomMargin(Integer margin) {
        if (mapView != null && margin > 0) {
            mapView.setBottomPadding(margin);

            int dimension = (int) getResources().getDimension(R.dimen.small_margin);
            setContainerBottomMargin(margin + dimension);
        }
    }

    /**
     * Returns early when the location is already known or location permission is missing. Without
     * Play Services, location comes from updates requested through the map listener.
     */
    private void showLocationPrompt() {
        boolean skip = LocationProvider.getInstance().isLocationKnown();
        if (skip) {
            return;
        }

        boolean permitted = hasLocationPermission();
        if (!permitted) {
            return;
        }

        boolean isGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
        updateDepartureFromLocation(null);

        if (isGooglePlayServicesAvailable) {
            if (mainMenu != null) {
                mainMenu.setLocationPending(false);
            }
        } else {
            LocationActivity.LocationListener mapLocationListener = createMapLocationListener();
            requestLocationUpdates(mapLocationListener, true);
        }
    }

    public static HashMap packLoadedDataAction(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        return packLoadedData(customization, timestamped, serverTimeCheckSucceed);
    }

    public static MaybeSource buildPaymentOptionsAction(Boolean isFirstUpdate) {
        return buildPaymentOptions(isFirstUpdate);
    }

    private LocationActivity.LocationListener createMapLocationListener() {
        return location -> handleLocationUpdate(location);
    }
}

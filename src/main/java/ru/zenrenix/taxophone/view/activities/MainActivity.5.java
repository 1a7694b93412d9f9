package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AppStateManager;

import appearance.AppearanceSettings;

import bundles.BundlesManager;

import cache.CityDataCache;
import cache.CityRoutesCache;

import clientinfo.ClientInfoProvider;

import crewtypes.CrewTypesProvider;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import ki.AddressType;
import ki.DisplayingType;
import ki.MapItem;
import ki.MenuState;
import ki.StopMapItem;

import features.FeatureProvider;

import qh.GeoUtils;

import location.LocationProvider;

import io.reactivex.Completable;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.DataStore;

import offers.OfferManager;

import se.PaymentManager;

import news.NewsRouter;

import transport.RouteTransportManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import schedule.ScheduleManager;

import settings.AppSettings;

import startup.StartupState;

import vtm.VtmProvider;

/**
 * Main map screen. It handles menu, map, touch, dialog, city change and crew-type switch
 * callbacks, and keeps screen mode, pin, bonus and departure state in step with the shared
 * managers.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    private View bottomSheetView;
    private MainMapView mapView;
    private MapViewTouchableLayer mapTouchableLayer;
    MainMenuView mainMenu;
    private View bottomPanel;
    private CrewType lastCrewType;
    private TextView counterText;
    private View addressPanel;
    private boolean addressPending;
    private ConstraintLayout bottomContainer;
    private boolean alertShown;
    private PinView pinView;
    private Button actionButton;
    private View locationButton;
    private ImageView locationIcon;
    private boolean crewsLoaded;
    private Disposable crewListSubscription;
    private Handler delayHandler2;
    private Runnable pendingRunnable2;
    /**
     * Holds the map subscriptions started in requestDepartureGeocoding and
     * updateDepartureFromLocation.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each view is skipped while still null. The departure becomes the address chosen by moving
     * the map, and the pin point resets to 0.
     */
    private void resetDisplay() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
        if (mapView != null) {
            AddressType addressType = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.selectAddressType(addressType);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void updateBottomContainerVisibility() {
        if (bottomContainer != null) {
            boolean visible = isOrderInfoShown() || isRouteInfoShown() || NewsRouter.getInstance().isPinModeEnabled();
            // With no order info, route info or pin mode, the container keeps its layout space as
            // INVISIBLE while a preorder is possible. Otherwise it is removed with GONE.
            bottomContainer.setVisibility(visible ? View.VISIBLE : isPreorderAvailable() ? View.INVISIBLE : View.GONE);
        }
    }

    public static MaybeSource toFlagObservable(Boolean flag) {
        return createFlagObservable(flag);
    }

    /**
     * Returns false as soon as the schedule is loaded and working. It also returns false when
     * startup is complete, the schedule covers the current moment and ordering is available.
     * Otherwise a check is needed only when ordering is unavailable or the location is not yet
     * confirmed.
     */
    private boolean needsSettingsCheck() {
        if (ScheduleManager.getInstance().isLoaded() && ScheduleManager.getInstance().isWorking()) {
            return false;
        }
        if (StartupState.getInstance().isCompleted() && ScheduleManager.getInstance().isWorkingAt(new Date())
                && AppSettings.getInstance().isOrderingAvailable()) {
            return false;
        }
        return !AppSettings.getInstance().isOrderingAvailable() || !AppSettings.getInstance().isLocationConfirmed();
    }

    private void bindViews() {
        locationButton = findViewById(R.id.current_location_button_clickable);
        locationIcon = findViewById(R.id.current_location_button_image);
        mainContainer = findViewById(R.id.main_activity_view_group);
        mapTouchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        bottomSheetView = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static MaybeSource loadTransportAfterCount(RouteTransportManager routesManager, Integer count) {
        return routesManager.getTransport().load().subscribeOn(Schedulers.io());
    }

    private void finishRefresh() {
        selectSpecialTransportOptions();
        addressPending = false;
    }

    private boolean hasMissingPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when the permission is
        // held.
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        // Storage permissions are checked differently before and since API 33
        boolean writeStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        // From API 33 the two legacy flags are forced true and readStorageGrantedNew does the
        // check; below 33 that flag is forced true instead, so each storage flag tests only one
        // side of the split.
        boolean readStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        boolean readStorageGrantedNew = sdk < 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        // && binds tighter than ||, so needsSettingsCheck() gates only the location and legacy
        // storage flags. A missing READ_EXTERNAL_STORAGE on API 33 or later makes this return true
        // on its own.
        return needsSettingsCheck() && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted
                || !readStorageGranted) || !readStorageGrantedNew;
    }

    private void startSelectingDeparture() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
        if (mapView != null) {
            AddressType type = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(type);
            mapView.selectAddressType(type);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void updateDepartureFromPosition() {
        if (mapView == null) {
            return;
        }

        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        // Without an uncreated order the departure is always geocoded from the last tracked
        // position.
        if (order == null) {
            requestDepartureGeocoding(position);
            return;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        // With an order present, geocoding runs only when all of these hold: the departure is
        // missing or empty, the device location cannot be used (no permission or services off),
        // and the address is not locked.
        if ((departure == null || departure.isEmptyAddress()) && (!hasLocationPermission() || !isLocationEnabled())
                && !AppearanceSettings.getInstance().isAddressLocked()) {
            requestDepartureGeocoding(position);
        }
    }

    private boolean hasBonusAvailable() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // A simple member of a family account needs the family bonus permission before any other
        // check. A null client always yields false.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser()) {
            if (!clientInfo.isFamilyAccountUseBonus()) {
                return false;
            }
        }

        // Bonus is also unavailable while ordering is off, a bundle is active, route mode is on or
        // a stop type is selected.
        return clientInfo != null && clientInfo.useBonus()
                && AppSettings.getInstance().isOrderingAvailable()
                && !BundlesManager.getInstance().isBundleActive()
                && !RouteTransportManager.getInstance().isRouteMode()
                && !CrewTypesProvider.getInstance().isStopTypeSelected();
    }

    private boolean hasPaymentBonus() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Bonus counts as in use when its flag is set, or when the stored sum is above zero even
        // with the flag off.
        return paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0D);
    }

    private static MaybeSource loadStopsAfterList(RouteTransportManager routesManager, List list) {
        return routesManager.getStops().load().subscribeOn(Schedulers.io());
    }

    private void clearRefreshPending() {
        addressPending = false;
    }

    private boolean isOrderPanelVisible() {
        NewsRouter router = NewsRouter.getInstance();
        // The panel shows for a draft that can be confirmed, or while the confirmation is already
        // shown.
        boolean isCreating = router.hasOrderDraft() && router.isOrderConfirmable();
        return isCreating || isOrderConfirmationShown();
    }

    private void updateScreenState() {
        // Bus type takes priority. The pre-screen is used only when enabled with no active offer
        // and no bundle; otherwise the main screen is restored.
        if (CrewTypesProvider.getInstance().isBusTypeSelected()) {
            setBusSelectedMode();
        } else if (NewsRouter.getInstance().isPreScreenEnabled() && !OfferManager.getInstance().isOfferActive()
                && !BundlesManager.getInstance().isBundleActive()) {
            enterPreScreenMode();
        } else {
            resetDisplay();
        }
    }

    private void refreshPinAndEnable() {
        refreshMapIfReady();
        updateCrewCountBadge();

        if (!addressPanel.isEnabled()) {
            addressPanel.setEnabled(true);
        }

        if (pinView != null) {
            pinView.setActive(true);
        }
    }

    public static void forwardCrewError(MainActivity activity, Throwable error) {
        activity.handleCrewError(error);
    }

    private boolean isPreorderAvailable() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // Every condition must hold: ordering on, crew count shown, departure time now, no bundle,
        // a selected type that is neither partner nor delivery, and no active or scheduled order.
        return AppSettings.getInstance().isOrderingAvailable() && shouldShowCrewCount()
                && NewsRouter.getInstance().getUncreatedOrder().isDepartureTimeNow()
                && !BundlesManager.getInstance().isBundleActive() && type != null && !type.isPartnerType()
                && !type.isDeliveryType() && !hasActiveOrder() && !hasScheduledOrder();
    }

    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private static MaybeSource loadLinesAfterList(RouteTransportManager routesManager, List list) {
        return routesManager.getLines().load().subscribeOn(Schedulers.io());
    }

    private void clearAddressPending() {
        addressPending = false;
    }

    private void applyBonusMax() {
        if (mainMenu != null && PaymentManager.getInstance().getPaymentOptions() != null) {
            // The current value is set to the computed maximum first; update, apply and refresh
            // follow in that order.
            double bonusMax = mainMenu.getComputedBonusMaxValue();
            mainMenu.setBonusCurrent(bonusMax);
            mainMenu.updateBonus();
            mainMenu.applyBonusValue();
            mainMenu.refresh();
        }
    }

    private void setTaxiNewsVisibility(int visibility) {
        // Any positive value shows the news view; zero or a negative value hides it with GONE.
        if (visibility > 0) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else {
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    private void refreshMapIfReady() {
        // Crews are redrawn only after crewsLoaded is set.
        if (mapView != null && crewsLoaded) {
            mapView.redrawCrews();
            mapView.refresh();
        }
    }

    public static void forwardBottomMargin(MainActivity activity, Integer value) {
        activity.setBottomMargin(value);
    }

    public static boolean forwardCountErrorFilter(MainActivity activity, Throwable error) {
        return filterCountError(activity, error);
    }

    public static void forwardFlagChange(MainActivity activity, Boolean flag) {
        activity.onFlagChanged(flag);
    }

    private boolean canRefillByCard() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    private void onOrdersLoaded(RouteTransportManager routesManager, List list) {
        applyRouteSuggestions();
        updateMainMenuState();
        hideLoadingViews();
        validateRouteTransport();
        // finishLoading runs after the suggestions, menu and transport are updated, and before
        // stops and addresses are shown.
        routesManager.finishLoading();
        showStopsAndAddresses();
    }

    private void showMenuDetails() {
        mainMenu.showDetails();
    }

    private void resetBonusOptions() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && mainMenu != null) {
            // useBonus is on only while the menu's current bonus is set to 0. The flag, the max
            // flag and the sum are then cleared, and the menu is updated and redrawn last.
            options.setUseBonus(true);
            mainMenu.setBonusCurrent(0D);
            options.setUseBonus(false);
            options.setUseBonusMax(false);
            options.setBonusSum(0D);
            mainMenu.updateBonus();
            mainMenu.refresh();
        }
    }

    private void requestDepartureGeocoding(MapGeoPosition position) {
        if (mapView == null) {
            return;
        }

        mapView.setCanGeocodeFromCurrentPosition(true);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // The map move is chained before onDeparturePositionChanged, with 300 ms arguments on both
        // steps. Errors are logged, and the subscription is held in disposables.
        Disposable subscription = Completable.timer(300L, unit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
            moveMapToDeparture(position);
        }).delay(300L, unit).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            onDeparturePositionChanged(position);
        }, DataStore.getInstance()::logError);
        disposables.add(subscription);
    }

    private void updateOrderPanel() {
        bottomPanel.setVisibility(isOrderPanelVisible() ? View.VISIBLE : View.GONE);
        showCounter(calculateBonusCount(), counterText);
    }

    public static void forwardTimeZone(MainActivity activity, TaxophoneTimeZone timeZone) {
        activity.onTimeZoneChanged(timeZone);
    }

    public static void forwardLoadError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    private void cancelPendingCallback() {
        // Both fields are cleared together, and only when both are set. If just one is non-null,
        // nothing is removed or reset.
        if (delayHandler2 != null && pendingRunnable2 != null) {
            delayHandler2.removeCallbacks(pendingRunnable2);
            delayHandler2 = null;
            pendingRunnable2 = null;
        }
    }

    private void onRouteTransportLoadFailed(Throwable error) {
        // A failed load still updates the menu and hides the loading views before the error is
        // shown and logged.
        updateMainMenuState();
        hideLoadingViews();
        showError(R.string.route_transport_load_error);
        validateRouteTransport();
        DataStore.getInstance().logError(error);
    }

    private void clearNeedsRefresh() {
        alertShown = false;
    }

    private void showSpecialTransportOptions() {
        // Special transport mode is switched on and selections are cleared before the bundles
        // status screen starts. The status is marked shown and no longer pending.
        NewsRouter.getInstance().setSpecialTransportMode(true);
        clearAddressSelection();
        clearSelection();
        BundlesManager.getInstance().setStatusShown(true);
        BundlesStatusActivity.start(this);
        BundlesManager.getInstance().setStatusPending(false);
        if (mapView != null) {
            mapView.setBundlesMode(true);
        }
    }

    private void updateDisplayForAddress() {
        if (isDepartureConfirmed()) {
            // With a confirmed departure the menu shows the pre-screen or nothing selected, and
            // only while the map view exists. Otherwise updateScreenState chooses the mode.
            if (mapView != null) {
                if (NewsRouter.getInstance().isPreScreenEnabled()) {
                    mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
                } else {
                    mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
                mapView.refresh();
            }
        } else {
            updateScreenState();
        }
    }

    private void updatePinVisibility() {
        if (CrewTypesProvider.getInstance().isStopTypeSelected()) {
            pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView == null) {
            return;
        }

        // The pin is active exactly when ordering is not available.
        pinView.setActive(!AppSettings.getInstance().isOrderingAvailable());

        boolean show = true;
        // Outside bundle mode, with crews shown on the main screen, the pin changes only when its
        // state disagrees. Without pin mode it is hidden only if currently visible. With pin mode
        // it is shown only if hidden, pin animation is on and no stop type is selected. In every
        // other case it is animated to visible.
        if (!BundlesManager.getInstance().isBundleActive() && isMainScreenCrewsShown()) {
            if (!NewsRouter.getInstance().isPinModeEnabled()) {
                if (pinView.getVisibility() != View.VISIBLE) {
                    return;
                }
                show = false;
            } else if (pinView.getVisibility() == View.VISIBLE || !AppearanceSettings.getInstance().isPinAnimated()
                    || CrewTypesProvider.getInstance().isStopTypeSelected()) {
                return;
            }
        }
        ViewAnimations.animateVisibility(pinView, show, null);
    }

    public static void forwardSelectedText(MainActivity activity, String text) {
        activity.onSelectedTextChanged(text);
    }

    public static void forwardCustomization(MainActivity activity, HashMap map) {
        activity.onLoadedDataReceived(map);
    }

    private void moveMapToDepartureCity() {
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) {
            return;
        }

        Location departureLocation = new Location("");
        departureLocation.setLatitude(departure.getLatitude());
        departureLocation.setLongitude(departure.getLongitude());
        CityInfo targetCity = null;

        // The loops never stop early, so when the departure lies inside several cities the last
        // match across all groups is selected. With no match the city is left unchanged.
        for (VtmInfo vtm : (List<VtmInfo>) VtmProvider.getInstance().getVtmList()) {
            if (vtm != null && vtm.getCities() != null) {
                for (CityInfo city : vtm.getCities()) {
                    if (city != null && GeoUtils.isInsideCity(departureLocation, city, true)) {
                        targetCity = city;
                    }
                }
            }
        }

        if (targetCity != null) {
            selectCity(targetCity);
        }
    }

    private boolean hasClientId() {
        // TextUtils.isEmpty treats null as empty, so both a null and an empty id yield false.
        return !TextUtils.isEmpty(ClientInfoProvider.getInstance().getClientId());
    }

    private void onHistoryAddressSelected(HistoryAddress address) {
        // A null address or a missing order leaves everything unchanged. The pin follows pin mode
        // only when the menu exists.
        if (address != null) {
            UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setDestinationAddress(new AddressBeforeCreating(address));
                if (mapView != null) {
                    mapView.refresh();
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                    ViewAnimations.animateVisibility(pinView, NewsRouter.getInstance().isPinModeEnabled(), null);
                }
            }
        }
    }

    private void onPaymentOptionsClick(View view) {
        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void onStopSelected(MapItem suggestion) {
        // Null is ignored. A suggestion that is not a StopMapItem is logged through the
        // ClassCastException rather than thrown, and an unknown stop id leaves the menu as it is.
        if (suggestion == null) {
            return;
        }

        try {
            StopMapItem stopSuggestion = (StopMapItem) suggestion;
            Stop stop = RouteTransportManager.getInstance().findStop(stopSuggestion.getStopId());
            if (stop != null) {
                RouteTransportManager.getInstance().selectStop(stop);
                if (mainMenu != null) {
                    mainMenu.setState(MenuState.SHOW_STOPS_LIST);
                }
            }
        } catch (ClassCastException ex) {
            DataStore.getInstance().logError(ex);
        }
    }

    private void restoreMainScreen() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
        if (mapView != null) {
            AddressType addressType = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.selectAddressType(addressType);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void onVtmInfoChanged(VtmInfo info) {
        // A null info changes nothing. Otherwise city, order, routes and both city caches are
        // cleared before the menu is rebuilt and the screen state is recomputed.
        if (info != null) {
            resetCityState();
            resetOrderState();
            updateCrewCountBadge();
            RouteTransportManager.getInstance().clear();
            CityDataCache.clear();
            CityRoutesCache.clear();
            if (mainMenu != null) {
                resetMainMenuState();
                mainMenu.resetCityData();
                updateMainMenuForCity();
                mainMenu.setNeedToMeasureView(true);
                mainMenu.refresh();
            }
            if (addressPanel != null) {
                // The address panel is shown only when the crew count is shown.
                if (shouldShowCrewCount()) {
                    addressPanel.setVisibility(View.VISIBLE);
                } else {
                    addressPanel.setVisibility(View.GONE);
                }
            }
            if (bottomContainer != null) {
                ViewAnimations.animateVisibility(bottomContainer, true, null);
            }
            updateScreenState();
        }
    }

    public static boolean forwardAddressErrorFilter(MainActivity activity, Throwable error) {
        return filterAddressError(activity, error);
    }

    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RouteTransportManager.getInstance().isRouteMode()
                && !BundlesManager.getInstance().isBundleActive()) {
            // A hint appears only when a previously seen type exists and its id differs, so the
            // first call just records the baseline. In route or bundle mode no hint is shown, but
            // the baseline is still updated.
            if (lastCrewType != null && !lastCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                showCrewTypeHint(mainContainer);
            }
        }

        // The baseline is read from CrewTypesProvider, not from the argument, so it also updates
        // when crewType is null.
        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    private static SingleSource startGpayPayment(String token, GpayTransaction transaction) {
        return PaymentManager.getInstance().createGpayPayment(token);
    }

    private void onCrewTypeSwitched(Pair pair) {
        if (pair != null && !RouteTransportManager.getInstance().isRouteMode()) {
            ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
            CrewType previousType = CrewTypesProvider.getInstance().findCrewType((Integer) pair.first);
            CrewType newType;
            // -100 stands for the client's default crew type
            if ((Integer) pair.second == -100) {
                newType = CrewTypesProvider.getInstance().getDefaultCrewType(info);
            } else {
                newType = CrewTypesProvider.getInstance().findCrewType((Integer) pair.second);
            }
            // The bus route is reset only when switching from a bus type to a non-bus type.
            // Unknown ids on either side leave it untouched, as does route mode.
            if (previousType != null && newType != null && previousType.isBusType() && !newType.isBusType()) {
                NewsRouter.getInstance().resetBusRoute();
                updatePinVisibility();
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
            }
        }
    }

    /**
     * Runs only in pin mode and only while the menu shows departure selection, nothing selected or
     * the pre-screen. In any other display type the pending saved address is dropped instead.
     */
    private void updateDepartureFromLocation(Location position) {
        if (!NewsRouter.getInstance().isPinModeEnabled()) {
            return;
        }
        if (mapView != null && mainMenu != null) {
            if (mainMenu.getDisplayingType() == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                    || mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED
                    || mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN) {
                MapGeoPosition mapGeoPosition = null;
                boolean location = false;
                AddressBeforeCreating departureAddress = NewsRouter.getInstance().getUncreatedOrder().getDepartureAddress();
                // A confirmed departure wins over the device position. onLocationUsed() is
                // reported only when the device position is used. If neither exists, the target
                // stays null and is still passed on.
                if (departureAddress != null && isDepartureConfirmed()) {
                    mapGeoPosition = new MapGeoPosition(departureAddress);
                } else if (position != null) {
                    mapGeoPosition = new MapGeoPosition(position);
                    LocationProvider.getInstance().onLocationUsed();
                    location = true;
                }
                final MapGeoPosition targetPosition = mapGeoPosition;
                final boolean fromLocation = location;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // centerPinOnCreating is chained before updateMapPosition, each step with a 300 ms
                // argument. Failures go to DataStore.logError instead of being thrown, and the
                // subscription is held in disposables.
                Disposable subscription = Completable.timer(300L, unit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
                    centerPinOnCreating(departureAddress);
                }).delay(300L, unit).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                    updateMapPosition(targetPosition, fromLocation, position);
                }, DataStore.getInstance()::logError);
                disposables.add(subscription);
            } else {
                SavedAddressesProvider.getInstance().setPendingAddress(null);
            }
        }
    }

    private void updateShortcuts2() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // Dynamic shortcuts are removed whenever shortcuts are off or a bundle is active.
        // getSystemService returns null where ShortcutManager is unsupported, and then nothing
        // happens.
        if (NewsRouter.getInstance().areShortcutsEnabled() && !BundlesManager.getInstance().isBundleActive()) {
            if (shortcutManager != null) {
                updateShortcuts();
            }
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    public static void forwardItems(MainActivity activity, List list) {
        activity.onItemsLoaded(list);
    }

    public static boolean forwardListErrorFilter(MainActivity activity, Throwable error) {
        return filterListError(activity, error);
    }

    private void onCustomizationLoaded(Customization customization, TaxiCompanyTimestamped timestamped, Boolean flag) {
        boolean customizationValid = CacheableData.isCachedDataValid(customization);
        boolean companyValid = CacheableData.isCachedDataValid(timestamped);
        if (flag != null && flag) {
            if (!customizationValid || !companyValid) {
                return;
            }
            // Reached only with a true flag and both cached values valid. A true flag with invalid
            // cache returns without any screen. A false or null flag, or any status other than Ok,
            // shows the unavailable screen.
            if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                // Initialization runs once; later Ok results only return.
                if (!AppStateManager.getInstance().isInitialized(getApplicationContext())) {
                    completeInitialization();
                }
                return;
            }
        }
        showUnavailableScreen(this);
    }

    private boolean isFeatureEnabled() {
        return FeatureProvider.getInstance().isEnabled();
    }

    private void refreshPinView2() {
        pinView.refresh();
    }

    private static SingleSource loadOrderData(DeviceInfo info) {
        return NewsRouter.getInstance().requestOrderData().subscribeOn(Schedulers.io());
    }
}

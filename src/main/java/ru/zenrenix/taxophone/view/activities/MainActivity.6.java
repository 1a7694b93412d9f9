package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import alerts.AppDialog;

import cities.CityProvider;

import clientinfo.ClientInfoProvider;

import com.google.android.gms.maps.model.LatLng;

import crews.CrewsProvider;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.RoadEventDialog;
import dialogs.SelectCrewDialog;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import storage.DataStore;

import maps.MapSettings;

import numbers.MathUtils;

import news.NewsRouter;

import org.reactivestreams.Publisher;

import referral.ReferralManager;

import requests.OrderRequest;

import roadevents.RoadEventsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import ki.AddressType;
import ki.DisplayingType;
import ki.MapItem;
import ki.MarkersDisplayingType;
import ki.MenuState;

import session.SessionState;

import settings.AppSettings;

import sync.OrderSync;

import tracking.Tracker;

import transport.RouteTransportEvents;
import transport.RouteTransportManager;

/**
 * Главный экран приложения.
 */

public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {

    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bottomContainer;
    private PinView pinView;
    private Button actionButton;
    private TextView arrivalTextView;
    private TextView counterText;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private boolean cityCircleShown;
    private Runnable backRunnable;
    private MainMapView mapView;
    private SelectCrewDialog progressDialog;
    private Disposable heightSubscription;
    private boolean addressSelecting;
    private View addressPanel;
    private boolean addressPending;
    /**
     * Static, so the value is shared by every MainActivity instance and outlives a recreated
     * activity within the same process.
     */
    private static RouteInfo routeInfo;
    private CityInfo cityInfo;
    private View bottomSheetView;
    private Disposable bonusSubscription;
    private Handler uiHandler;
    private boolean isResumed;
    MainMenuView mainMenu;

    final private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Ids of zero or below are ignored. progressDialog is replaced before the crew lookup, so it
     * holds the new dialog even when getCrew returns null and nothing is shown.
     */
    private void showSelectCrewDialog(int crewId) {
        if (crewId > 0) {
            progressDialog = new SelectCrewDialog();
            progressDialog.setListener(this);

            CrewInfo crewInfo = CrewsProvider.getInstance().getCrew(crewId);
            if (crewInfo != null) {
                progressDialog.setCrew(crewInfo);
                progressDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    private void updateAddressTypeToSelect() {
        // Only NOTHING_SELECTED and PRE_SCREEN make map moves pick the departure. Every other
        // state, including a null mainMenu, picks the arrival.
        if (mainMenu != null && (mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED ||
                mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN)) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            }
        } else {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            }
        }
    }

    private boolean hasActiveOrder() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    private void refreshPinVisibility() {
        ViewAnimations.fade(pinView, NewsRouter.getInstance().isAddressConfirmed(), null);
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse orderResponse)
            throws OrderForCreatingResponse.RejectedException, OrderForCreatingResponse.RouteChangedException,
            OrderForCreatingResponse.InsufficientFundsException {

        // Progress is hidden first, so it is already gone when any dialog below opens or an
        // exception leaves this method.
        showProgress(false, null);

        // Code 135 stores the response and refreshes the map before throwing. The exception
        // carries data only when route info is present. With null data nothing is thrown and the
        // method returns normally.
        if (orderResponse.code == 135) {
            NewsRouter.getInstance().setOrderResponse(orderResponse);
            if (mapView != null) {
                mapView.refresh();
            }
            if (orderResponse.data != null && orderResponse.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.RouteChangedException(orderResponse.data.message, orderResponse.data);
            } else if (orderResponse.data != null) {
                throw new OrderForCreatingResponse.RouteChangedException(orderResponse.data.message);
            }
        } else if (orderResponse.code == 140) {
            // Codes 140 and 122 show the same dialog and differ only in the first flag. Both then
            // throw InsufficientFundsException. Codes not listed here return without throwing.
            showInsufficientFundsDialog(true, canRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (orderResponse.code == 122) {
            showInsufficientFundsDialog(false, canRefillByCard(), false, createFundsListener());
            throw new OrderForCreatingResponse.InsufficientFundsException();
        } else if (orderResponse.code == 112) {
            showRejectedDialog();
            throw new OrderForCreatingResponse.RejectedException();
        }
    }

    private void showRoadEventDialog(final MapItem marker) {
        // An id of -1 marks a marker that has no road event.
        if (marker == null || marker.getId() == -1L) {
            return;
        }
        List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getRoadEvents();
        if (!roadEvents.isEmpty()) {
            // The loop does not stop at the first match, so every event whose id matches the
            // marker opens its own dialog.
            for (RoadEvent roadEvent : roadEvents) {
                if (roadEvent != null && roadEvent.getId() == marker.getId()) {
                    final RoadEventDialog dialog = new RoadEventDialog();
                    dialog.setRoadEvent(roadEvent);
                    dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                }
            }
        }
    }

    private void resetEmptyDisplayingType() {
        // A displaying type is filled in only when none is set and bonuses are off.
        if (mainMenu != null && mainMenu.getDisplayingType() == null && !isBonusEnabled()) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    private void ensureReferralCodeSaved() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            String storedCode = ReferralManager.getInstance().getStoredCode();
            String serverCode = clientInfo.getRefCodeFromUsers();
            // The stored code is sent only when the server has no code for the user and a
            // non-empty code is stored locally.
            if ((serverCode == null || serverCode.isEmpty()) && storedCode != null && !storedCode.isEmpty()) {
                ReferralManager.getInstance().sendStoredCode();
            }
        }
    }

    private boolean isDoubleGisVectorMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    private void updatePinState() {
        if (isPinEnabled()) {
            if (pinView != null)
                pinView.showIdle();
        } else if (isPinEnabled()) {
            if (pinView != null)
                pinView.hide(false, () -> MainActivity.this.refreshPinVisibility());
        }
    }

    private static boolean handleCrewError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void showMainScreen() {
        if (mapView != null) {
            NewsRouter.getInstance().resetRoute();
            mapView.clearRoute();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);

            clearRefreshPending();

            // The cost shows as indeterminate only when a cost is saved and there is at least one
            // checkpoint or a fixed route. For example, with a saved cost, 0 checkpoints and no
            // fixed route the state is false.
            int checkpointCount = NewsRouter.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasFixedRoute = NewsRouter.getInstance().hasFixedRoute();
            boolean hasCostSaved = NewsRouter.getInstance().hasCalculatedCost();
            mainMenu.setIndeterminateCostState(hasCostSaved && (checkpointCount >= 1 || hasFixedRoute));
            mainMenu.updateCost();
        }

        if (mainMenu != null && mainMenu.isWaitingForPin()) {
            if (pinView.isHidden()) {
                mainMenu.showInfo();
            } else {
                pinView.hide(true, () -> MainActivity.this.refreshMenuInfo());
            }
        }

        if (pinView != null) {
            if (!MapSettings.getInstance().isTimeInPinEnabled(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }

        refreshBottomPanel();

        ViewAnimations.fade(actionButton, false, null);
        if (!NewsRouter.getInstance().isAddressConfirmed()) {
            ViewAnimations.fade(pinView, false, null);
        }

        // When the address is confirmed, the container fades in and then updates the location
        // panel. Otherwise it slides out by the crew type height and becomes INVISIBLE, so it
        // still keeps its layout space.
        if (NewsRouter.getInstance().isAddressConfirmed()) {
            ViewAnimations.fade(bottomContainer, true, () -> MainActivity.this.updateLocationPanel());
        } else {
            ViewAnimations.slideOut(bottomContainer, calculateCrewTypeHeight());
            bottomContainer.setVisibility(View.INVISIBLE);
        }

        setCrewsButtonMargin(calculateCrewTypeHeight());
        updateCrews();
        Tracker.getInstance().setEnabled(false);

        if (shouldShowCrewCount() && !SessionState.getInstance().isRestricted()) {
            ViewAnimations.fade(addressPanel, true, null);
        }

        // The route refresh is scheduled, 1000 ms ahead, only once a city is known.
        if (cityInfo != null) {
            scheduleRouteRefresh(1000L);
        }
    }

    private void storeCityInfo(CityInfo city) {
        // A null city leaves all city settings as they are. Otherwise the same city becomes
        // current and default, is marked selected and is saved.
        if (city == null)
            return;

        CityProvider.getInstance().setCurrentCity(city);
        CityProvider.getInstance().setDefaultCity(city);
        CityProvider.getInstance().setCitySelected(true);
        CityProvider.getInstance().saveCity(city);
    }

    public static SingleSource lambdaSendDeviceInfo(DeviceInfo deviceInfo) {
        return loadOrderData(deviceInfo);
    }

    public static void lambdaOnCrewsLoaded(MainActivity mainActivity, List list) {
        mainActivity.onCrewsLoaded(list);
    }

    private void validateRouteTransport() {
        // The two checks are independent. When both fail, routing is disabled twice and the error
        // message is shown twice.
        if (AppSettings.getInstance().isRouteTransportEnabled()) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            // A missing client info counts the same as a client that does not use route transport.
            if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
                disableRouteTransport();
                showMessage(R.string.route_transport_load_error);
            }

            RouteTransportManager routeTransport = RouteTransportManager.getInstance();
            List attrs = routeTransport.getAttributes();
            List groups = routeTransport.getGroups();
            if ((attrs == null || attrs.isEmpty()) && (groups == null || groups.isEmpty())) {
                disableRouteTransport();
                showMessage(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isYandexMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.YANDEX;
    }

    private void clearGeocodeState() {
        // Only the references to delayHandler and delayRunnable are cleared. This method does not
        // remove a runnable already posted to that handler.
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopAnimation();
        delayHandler = null;
        delayRunnable = null;
    }

    private Publisher applyGeocodeTimeout(Flowable upstream) {
        return upstream.filter(error -> lambdaShouldRetryGeocode(MainActivity.this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void subscribeToRouteTransport() {
        if (AppSettings.getInstance().isRouteTransportEnabled()) {
            Observable statuses = RouteTransportEvents.getInstance().observeStatus()
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Disposable subscription = statuses.subscribe(
                    status -> MainActivity.this.onRouteStatusChanged((Integer) status),
                    error -> DataStore.getInstance().logError((Throwable) error)
            );
            disposables.add(subscription);
        } else {
            // With route transport off, the bottom sheet is GONE, so it takes no layout space.
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    public static void lambdaUpdateShortcuts(MainActivity mainActivity,
                                             List addresses,
                                             ShortcutManager sm,
                                             List favorites) {
        mainActivity.updateShortcuts(addresses, sm, favorites);
    }

    public static boolean lambdaIgnoreRouteError(MainActivity activity, Throwable error) {
        return ignoreRouteError(activity, error);
    }

    private boolean onRouteStatusChanged(int statusCode) {
        // Returns true for every status except the loaded one.
        boolean isNotEnabled = true;

        RouteTransportManager routeTransport = RouteTransportManager.getInstance();
        if (statusCode == routeTransport.getLoadedStatus()) {
            isNotEnabled = false;

            // Crew types are subscribed before the loaded data is applied.
            subscribeCrewTypes();

            routeTransport.applyLoadedData();
            applyRouteSuggestions();

            // The default route is chosen only when none is selected, so the user's earlier choice
            // is kept.
            if (routeTransport.getSelectedRoute() == null) {
                routeTransport.selectDefaultRoute();
            }

            hideLoadingViews();
            // validateRouteTransport reads getAttributes and getGroups, so it runs after
            // applyLoadedData.
            validateRouteTransport();
            refreshMainMenuState();
            showStopsAndAddresses();
        }

        return isNotEnabled;
    }

    /** Пустое действие. */
    private static void noOp() {}

    private void restorePinAfterRouteEdit() {
        // The pin is shown again only if it is hidden. Showing it also clears the geocode state.
        if (pinView.isHidden()) {
            updateCrews();
            pinView.show(() -> MainActivity.this.clearGeocodeState());
        }
    }

    private SingleSource sendOrderRequest(OrderRequest request, OrderForCreatingResponse response) {
        return request.send()
                .retryWhen(upstream -> lambdaRetryOrder(MainActivity.this, (Flowable) upstream))
                .subscribeOn(Schedulers.io());
    }

    private void moveToCurrentCity(boolean force) {
        CityInfo city = CityProvider.getInstance().getCurrentCity();
        // A valid city circle takes priority over the last known position. When neither is
        // available, the map stays where it is.
        if (city != null && city.getCityCircle() != null && city.getCityCircle().isValid()) {
            moveMapTo(new MapGeoPosition(city.getCityCircle().getLatitude(), city.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        if (position != null) {
            moveMapTo(position);
        }
    }

    private void updateRequirementsCountBackground() {
        // The cast needs requirements_count_background to be a GradientDrawable, or a
        // ClassCastException is thrown. ContextCompat.getDrawable may return null, which the next
        // check covers.
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            counterText.setBackground(background);
            counterText.postInvalidate();
        }
    }

    public static void lambdaHandleOrderCreatingResponse(MainActivity mainActivity,
                                                         OrderForCreatingResponse response)
            throws OrderForCreatingResponse.RejectedException, OrderForCreatingResponse.RouteChangedException,
            OrderForCreatingResponse.InsufficientFundsException {
        mainActivity.handleOrderCreatingResponse(response);
    }

    public static Publisher lambdaWithTimeout(MainActivity activity, Flowable upstream) {
        return activity.withTimeout(upstream);
    }

    private void clearCrewSession() {
        // Markers and the selection are reset only when exactly one crew is selected.
        if (CrewsProvider.getInstance().getSelectionCount() == 1) {
            if (mapView != null)
                mapView.resetCrewsMarkers();
            CrewsProvider.getInstance().clearSelection();
            OrderSync.getInstance().setNeedsRefresh(true);
        }
    }

    private void clearDisplayingType() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }
    }

    private void clearPinGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopAnimation();
        delayHandler = null;
        delayRunnable = null;
    }

    private void showPanelAfterCrewSelect() {
        if (mainMenu != null) {
            mainMenu.setPanelVisible(true);
        }
    }

    private void hidePanel() {
        if (mainMenu != null) {
            mainMenu.closeSection();
        }
    }

    private void updateCityFromAddress(boolean isCalcRoute) {
        DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
        if (mainMenu != null) {
            displayingType = mainMenu.getDisplayingType();
        }

        NewsRouter.getInstance().updateAddresses();
        CityInfo cityInfoTemp = CityProvider.getInstance().getCurrentCity();

        AddressBeforeCreating address = NewsRouter.getInstance().getDepartureAddress();
        // City detection is skipped while an arrival is picked from suggestions, and when there is
        // no departure or it is empty.
        if (address != null && !address.isEmptyAddress() &&
                displayingType != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED) {

            final CityInfo city = LocationProvider.getInstance().findCity(address, true);
            if (city != null) {
                onCityChanged(city);
            }

            if (mapView != null) {
                // The city counts as changed only when both cities are known and their geo object
                // ids differ. A null on either side gives false.
                final boolean isCityChanged = city != null && cityInfoTemp != null &&
                        city.getGeoObjectId() != cityInfoTemp.getGeoObjectId();
                mapView.setCityChanged(isCityChanged);
                mapView.clearRoute();
                mapView.refresh();
            }
        }
    }

    private void enterPreScreenMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.selectAddressType(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    public static SingleSource lambdaSendGpayTransaction(String merchantId, GpayTransaction payload) {
        return startGpayPayment(merchantId, payload);
    }

    private void disposeOrderRequest() {
        if (heightSubscription != null) {
            // The field is set to null afterwards, so a repeated call does nothing.
            heightSubscription.dispose();
            heightSubscription = null;
        }
    }

    private void hidePinIfIdle() {
        if (pinView != null && !pinView.isHidden()) {
            pinView.lift(false);
        }
    }

    private void restorePinAfterGeocode() {
        if (pinView.isHidden()) {
            updateCrews();
            pinView.show(() -> MainActivity.this.clearPinGeocodeState());
        }
    }

    private void togglePaymentOptions() {
        // While the activity is not resumed, the toggle is stored in backRunnable to run later. A
        // later call replaces it, so only the last deferred action is kept.
        if (isResumed) {
            if (mainMenu != null) {
                if (mainMenu.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.closeSection();
                } else {
                    mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            backRunnable = () -> MainActivity.this.selectPaymentOptions();
        }
    }

    private void removeAddressAtPosition(final MapItem coords) {
        // A latitude or longitude of exactly 0 is treated as having no position.
        if (coords == null || coords.getPosition() == null ||
                coords.getPosition().latitude == 0 || coords.getPosition().longitude == 0) {
            return;
        }

        // The target and each stop are rounded to 6 decimals, so == matches points that differ
        // only past the sixth decimal. For example, 55.7558261 and 55.7558259 both become
        // 55.755826.
        LatLng target = new LatLng(
                MathUtils.round(coords.getPosition().latitude, 6),
                MathUtils.round(coords.getPosition().longitude, 6)
        );
        List<AddressBeforeCreating> stops = NewsRouter.getInstance().getAddresses();

        if (stops != null && !stops.isEmpty()) {
            int total = stops.size();

            for (int i = 0; i < total; i++) {
                AddressBeforeCreating stop = stops.get(i);
                if (stop != null) {
                    // Rounding is applied to a new AddressBeforeCreating built from the stop, not
                    // to the stop in the list.
                    AddressBeforeCreating copy = new AddressBeforeCreating(stop);

                    copy.setLatitude(MathUtils.round(copy.getLatitude(), 6));
                    copy.setLongitude(MathUtils.round(copy.getLongitude(), 6));

                    if (target.longitude == copy.getLongitude() &&
                            target.latitude == copy.getLatitude()) {
                        // removeAddress receives an index one below the position in getAddresses.
                        // The first match ends the search.
                        NewsRouter.getInstance().removeAddress(i - 1);
                        return;
                    }
                }
            }
        }
    }

    public static boolean lambdaIsOrderCancelError(MainActivity activity, Throwable error) {
        return isOrderCancelError(activity, error);
    }

    public static void lambdaHandleCrewLoadError(MainActivity activity, Throwable error) {
        activity.handleCrewLoadError(error);
    }

    private void onCrewsClicked(View view) {
        if (mainMenu == null)
            return;
        if (!isPreorderAvailable())
            return;

        mainMenu.showCrews();

        if (isPinEnabled()) {
            // The pin is lifted 250 ms after the crews are shown, and only if it is still visible
            // at that point (see hidePinIfIdle).
            new Handler().postDelayed(() -> hidePinIfIdle(), 250L);
        }
    }

    private void refreshIfPending() {
        if (NewsRouter.getInstance().isAddressConfirmed() || addressSelecting) {
            addressSelecting = false;
            updateCrews();
        }
    }

    private void onCrewSelected(Boolean isAuthorized) {
        NewsRouter.getInstance().setCrewSelected(true);
        mainMenu.setPanelVisible(true);

        NewsRouter.getInstance().setOrderPending(false);
        // The progress dialog is dismissed before SelectCrewActivity starts. showProgress(false)
        // at the end hides any remaining progress.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        saveCurrentOrderId();

        NewsRouter.getInstance().clearCreatingState();
        logCreateOrderClick();

        CrewsProvider.getInstance().setCrewsRequested(true);
        if (mapView != null) {
            mapView.setCityChanged(true);
        }
        if (mainMenu != null) {
            mainMenu.collapse();
        }

        // The first callback shows the menu panel again and the second closes the open section.
        SelectCrewActivity.start(
                this,
                () -> showPanelAfterCrewSelect(),
                () -> hidePanel());

        showProgress(false, null);
    }

    private void logError(Throwable error) {
        DataStore.getInstance().logError(error);
    }

    private void enterArrivalSelectionMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.selectAddressType(AddressType.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
    }

    public static void lambdaUpdateCityFromAddress(MainActivity mainActivity, boolean isCalcRoute) {
        mainActivity.updateCityFromAddress(isCalcRoute);
    }

    public static void lambdaUpdateBottomVisibility(MainActivity activity, Map orders) {
        activity.updateBottomVisibility(orders);
    }

    private void scheduleResetDisplayingType() {
        Disposable subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> MainActivity.this.clearDisplayingType(),
                        error -> DataStore.getInstance().logError((Throwable) error));
        disposables.add(subscription);
        Tracker.getInstance().setEnabled(false);
    }

    private void onLocationButtonClicked(View view) {
        LocationProvider.getInstance().resetLocation();

        // "vibrator" is the value of Context.VIBRATOR_SERVICE. A null service skips the 25 ms
        // feedback.
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        // The location listener is requested with the current-position geocoding already enabled
        // on the map.
        requestLocation(createLocationListener(), true);

        if (pinView != null && !pinView.isHidden()) {
            pinView.lift(true);
        }

        // The start button is disabled and the menu set to locating when the request is made.
        setStartButtonEnabled(false);

        if (mainMenu != null) {
            mainMenu.setLocating(true);
        }
    }

    private void resetPinGeocodeAfterLoad() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopAnimation();
        delayHandler = null;
        delayRunnable = null;
    }

    private void onRouteInfoReceived(OrderForCreatingResponse.RouteChangedException orderException) {
        // Stored in the static field, so every instance sees the new route info. Throws if
        // getData() returns null.
        MainActivity.routeInfo = orderException.getData().getRouteInfo();
        crewTypesSwitch.refresh();
    }

    private void showErrorDialog(String msg) {
        // Only a call made while addressPending is false opens a dialog. Later calls return until
        // the flag is cleared.
        if (!this.addressPending) {
            this.addressPending = true;
            // Текст ошибки стоит между маркерами "^^^"
            String messageText = msg.substring(msg.indexOf("^^^") + 3, msg.lastIndexOf("^^^"));
            new AppDialog.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(messageText)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn,
                            () -> MainActivity.this.onTransportAttrErrorConfirmed())
                    .setNegativeButton(R.string.app_error_dialog_btn,
                            () -> MainActivity.this.onAppErrorButtonClicked())
                    .setOnDismissListener(() -> MainActivity.this.onTransportErrorDialogClosed())
                    .setCancelable(false)
                    .show(AppDialog.Builder.getTag());
        }
    }

    public static boolean lambdaCheckAuthorized(MainActivity activity, Boolean flag) {
        return activity.checkAuthorized(flag);
    }

    public static SingleSource lambdaLoadMapOrders(qf.OrdersProvider screen, Map arg) {
        return loadMapOrders(screen, arg);
    }

    public static Publisher lambdaApplyLoadTimeout(MainActivity activity, Flowable upstream) {
        return activity.applyLoadTimeout(upstream);
    }

    private void initCrewsButton() {
        addressPanel = findViewById(R.id.show_available_crews_button);
        // The panel starts disabled. When preorders are unavailable it is INVISIBLE, so it still
        // keeps its layout space.
        addressPanel.setEnabled(false);
        addressPanel.setVisibility(!isPreorderAvailable() ? View.INVISIBLE : View.VISIBLE);

        arrivalTextView = (TextView) findViewById(R.id.crews_count);

        View clickableView = findViewById(R.id.crews_clickable);
        // Clicks are handled by crews_clickable, not by the panel.
        clickableView.setOnClickListener(v -> onCrewsClicked(v));

        Drawable crewIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ImageView crewIconView = (ImageView) findViewById(R.id.crews_img);
        crewIconView.setImageDrawable(crewIcon);
    }

}

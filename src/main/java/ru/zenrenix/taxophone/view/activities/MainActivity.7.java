package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import settings.AppSettings;
import com.google.gson.Gson;

import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;
import dialogs.RequestErrorDialog;

import clientinfo.ClientInfoProvider;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alerts.AppDialog;
import auction.AuctionManager;
import browser.BrowserUtils;
import features.FeatureProvider;
import crewtypes.CrewTypesProvider;
import drafts.DraftManager;
import geocoding.GeocodingManager;
import links.LinksProvider;
import location.LocationProvider;
import ki.AddressType;
import ki.DisplayingType;
import ki.MapItem;
import ki.MarkersDisplayingType;
import offers.OfferManager;
import roadevents.RoadEventsManager;
import routes.RouteTransportLoader;
import state.StateHolder;

import transport.RouteTransportManager;

import news.NewsRouter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.CrewSwitchAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeGroupView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Главный экран приложения
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    /**
     * Cleared by resetAwaitingFlag and saveAddressBeforeCreating.
     */
    private boolean awaitingFlag;
    private View emptyView;
    private ProgressBar progressBar;
    private MainMapView mapView;
    private TextView routeLoadingTitle;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView routeLoadingSubtitle;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bonusesButton;
    private View bottomPanel;
    private CrewType lastCrewType;
    private TextView counterText;
    private Handler handler;
    private View addressPanel;
    private TextView arrivalTextView;
    private ConstraintLayout bottomContainer;
    /**
     * Guards showSpTransUnavailable against stacking dialogs.
     */
    private boolean alertShown;
    private PinView pinView;
    private boolean initialLoadStarted;
    private Button actionButton;
    private Handler pendingHandlerRef;
    private Runnable pendingRunnable;
    private Runnable backRunnable;
    /**
     * Set on every onMapReady call.
     */
    private boolean cityCirclePending;
    /**
     * Once true, onMapReady no longer moves the departure to the first location fix.
     */
    private boolean cityCircleShown;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final PublishSubject settingsStore = PublishSubject.create();


    private void openCurrentOrders(View view) {
        NewsRouter.getInstance().onOpenCurrentOrders();
        CurrentOrdersActivity.start(MainActivity.this, getLaunchSource());
    }

    private void restorePinAfterMove() {
        // Lowering runs only for a raised pin. onPinRestored is called when lowering is done.
        if (pinView.isLifted()) {
            pinView.lower(this::onPinRestored);
        }
    }

    private void createOrder() {
        // The progress dialog is shown and the pending-creation flag is cleared before payment
        // starts.
        showProgress(true, getString(R.string.progress_dialog_create_order));
        NewsRouter.getInstance().onCreateOrder();
        NewsRouter.getInstance().setOrderCreationPending(false);
        startGooglePay();
    }

    private void showWorkInProgress() {
        // The title is held to one line for this message.
        routeLoadingTitle.setLines(1);
        routeLoadingTitle.setGravity(8388611);
        routeLoadingTitle.setText(R.string.work_in_progress_title);
        routeLoadingSubtitle.setText(R.string.work_in_progress_msg);
        emptyView.setBackgroundResource(R.color.funds_filling_shadow_color);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        routeLoadingTitle.setVisibility(View.VISIBLE);
        routeLoadingSubtitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMainScreenRefresh() {
        // Both views are required. Without them the whole refresh is skipped, including crew
        // subscription and pin visibility.
        if (mainMenu == null || mapView == null) {
            return;
        }
        if (mainMenu.getPreviousDisplayingType() == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            int addressesCount = NewsRouter.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasArrival = NewsRouter.getInstance().hasArrivalAddress();

            boolean costEnabled = NewsRouter.getInstance().isCostEnabled();
            // The cost shows as indeterminate only when cost is enabled and there is at least one
            // address or an arrival. For example, cost enabled with 0 addresses and no arrival
            // gives false.
            mainMenu.setIndeterminateCostState(costEnabled && (addressesCount >= 1 || hasArrival));

            mainMenu.updateCost();
        }

        boolean onlyDeparture;
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (NewsRouter.getInstance().isPinModeEnabled()) {
            // In pin mode, these three displaying types make map dragging pick the departure.
            // Every other type makes it pick the arrival.
            if (mainMenu.getDisplayingType() == DisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                    mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED ||
                    mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                    mapView.selectAddressType(AddressType.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                    mapView.selectAddressType(AddressType.ARRIVAL);
                }
            }
        }

        if (mapView != null) {
            // While a route or its stops are shown, the map draws stops, buses and addresses
            // instead of crews.
            onlyDeparture = RouteTransportManager.getInstance().isRouteShown() || RouteTransportManager.getInstance().isStopsShown();
            mapView.setMarkersDisplayingType(onlyDeparture ?
                    MarkersDisplayingType.STOPS_BUSES_ADDRESSES : MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapView.updateMarkers();
            mapView.refresh();
            mapTouchableLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomContainer != null && FeatureProvider.getInstance().isBottomContainerEnabled() &&
                !CrewTypesProvider.getInstance().isCrewChoiceHidden()) {
            ViewAnimations.animateVisibility(bottomContainer, true, null);
        }

        if (addressPanel != null && isAddressPanelAvailable()) {
            addressPanel.setVisibility(View.VISIBLE);
        }

        if (pinView != null) {
            if (GeocodingManager.getInstance().isAvailable(true)) {
                pinView.setPoint(0);
                if (OfferManager.getInstance().isPinJumpEnabled()) {
                    pinView.jump();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }

        updateHeader();

        // The counter is filled only while empty, so a refresh does not overwrite text that is
        // already shown.
        if (counterText != null && TextUtils.isEmpty(counterText.getText())) {
            updateCounterText();
        }

        updateButtons();

        // With an active offer, crews are not refreshed at all. Otherwise the old timer is
        // disposed before the crew list is subscribed again, and only when a crew can be selected.
        if (OfferManager.getInstance().isOfferActive()) {
            clearTransportMarkers();
            disposeTimer();
        } else {
            checkCrewSelection();

            if (canSelectCrew()) {
                disposeTimer();
                subscribeCrewList();
            }
        }

        // The visibility animation runs only when the pin's visibility actually changes. The pin
        // is shown only in pin mode and when crew choice is not hidden.
        if (!NewsRouter.getInstance().isPinModeEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                ViewAnimations.animateVisibility(pinView, false, null);
            }
        } else {
            if (pinView.getVisibility() != View.VISIBLE && !CrewTypesProvider.getInstance().isCrewChoiceHidden()) {
                ViewAnimations.animateVisibility(pinView, true, null);
            }
        }

        refreshViews();
    }

    public void refreshMainMenu() {
        if (mainMenu != null) {
            mainMenu.reloadContent();
        }
    }

    @Override
    public void onOrderCheckStarted() {
        // The order button stays disabled while checks run. onChecksEnded and
        // onOrderButtonEnableRequested turn it back on.
        mainMenu.setCreateButtonEnabled(false);
        runOrderChecks(this::setStartButtonEnabled);
    }


    public void resetAwaitingFlag() {
        awaitingFlag = false;
    }

    public void showStopsAndAddresses() {
        View view = mainMenu;
        // The menu-side stops display is posted 100 ms later on the menu view, while the map
        // switches markers at once.
        if (view != null)
            view.postDelayed(this::applyStopsDisplay, 100L);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapView.updateMarkers();
            mapView.refresh();
        }
    }

    @Override
    public void onGeocodingFinished() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.setGeocodingInProgress(false);
        }

        if (pinView != null) {
            // In transport mode the pin is not editable. The same rule is applied in
            // onCrewTypeChanged.
            pinView.setEditable(!AppSettings.getInstance().isTransportModeEnabled());
            pinView.setGeocodeInProgress(false);
        }

        // The pin is lowered only when it is raised and its title may be edited. Otherwise it is
        // refreshed after 200 ms. The pencil is shown only for departure.
        if (pinView != null && (isDepartureMode() || isArrivalMode())) {
            if (pinView.isLifted() && canEditPinTitle()) {
                pinView.setShowPencil(isDepartureMode());
                pinView.lower(this::refreshPin);
            } else {
                new Handler().postDelayed(this::refreshPinView2, 200);
            }
        }

        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE) {
            updateDepartureFromSaved();
        }

        clearTransportMarkers();
        disposeTimer();
        subscribeCrewChanges();

        updateHeader();

        updateButtons();

        if (mapView != null) mapView.setCanGeocodeFromCurrentPosition(false);

        actionButton.setEnabled(true);
        // The start button is refreshed only while the bottom container is visible.
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            refreshStartButton(true);
        }
    }

    @Override
    public void onPinHideRequested() {
        ViewAnimations.animateVisibility(pinView, false, null);
    }

    @Override
    protected void onOrderChecksPassed() {
        // Nothing happens when the activity is no longer active.
        if (isActive()) {
            refreshStartButton(true);
            if (CrewTypesProvider.getInstance().isCrewChoiceHidden()) {
                settingsStore.onNext(Boolean.TRUE);
            }
        }
    }

    public void saveAddressBeforeCreating() {
        // The draft is cleared first, so with no address before creating, no draft remains.
        // awaitingFlag is reset in both cases.
        DraftManager.getInstance().clear();
        AddressBeforeCreating addressBeforeCreating = NewsRouter.getInstance().getAddressBeforeCreating();
        if (addressBeforeCreating != null) {
            // The address is stored as its Gson JSON form.
            String strAddressBeforeCreating = new Gson().toJson(addressBeforeCreating);
            saveAddressDraft(strAddressBeforeCreating);
        }
        this.awaitingFlag = false;
    }

    protected void showSpTransUnavailable() {
        // alertShown keeps a second dialog from opening while it is set. The dialog cannot be
        // cancelled, so the user leaves it through the retry button, which reloads the main menu.
        if (!alertShown) {
            alertShown = true;
            new AppDialog.Builder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::refreshMainMenu)
                    .setCancelable(false)
                    .setOnDismissListener(this::clearNeedsRefresh)
                    .show(AppDialog.Builder.getTag());
        }
    }

    @Override
    public void onSavedAddressesChanged() {
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE) {
            updateDepartureFromSaved();
        }
    }

    @Override
    public void onMapItemClick(MapItem mapItem) {
        if (mapItem == null || mainMenu == null) {
            return;
        }

        Integer crewId = mapItem.getId();
        if (crewId == null) {
            return;
        }

        // A crew tap selects the crew only if selection is allowed and no order is in progress.
        // Otherwise the positive id falls through the switch and matches no case.
        if (crewId > 0 && canSelectCrew() && !NewsRouter.getInstance().isOrderInProgress()) {
            cancelPinRunnable();
            showSelectCrewDialog(crewId);
            StateHolder.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
            return;
        }

        // Positive ids belong to crews, the negative ones below to the other map markers
        switch (crewId) {
            case -100: {
                // While a route is shown, taps on departure, stop and arrival markers are ignored.
                if (RouteTransportManager.getInstance().isRouteShown()) {
                    return;
                }

                startDepartureEditing();
                mainMenu.showDepartureEditing();

                StateHolder.getInstance().onDepartureMarkerClick();
                StateHolder.getInstance().logEvent("on_departure_marker_click", new Bundle());
                break;
            }
            case -103: {
                if (RouteTransportManager.getInstance().isRouteShown()) {
                    return;
                }

                removeAddressAtPosition(mapItem);
                mainMenu.showStopEditing();

                StateHolder.getInstance().onStopMarkerClick();
                StateHolder.getInstance().logEvent("on_stop_marker_click", new Bundle());
                break;
            }
            case -105: {
                if (RoadEventsManager.getInstance().isEnabled()) {
                    showRoadEventDialog(mapItem);
                }
                break;
            }
            case -108: {
                onStopSelected(mapItem);
                break;
            }
            case -101: {
                if (RouteTransportManager.getInstance().isRouteShown()) {
                    return;
                }

                int addressIndex = getRoutePointIndex(mapItem);

                // The tapped address index is stored before arrival editing starts, so the editor
                // opens on that address.
                NewsRouter.getInstance().setSelectedAddressIndex(addressIndex);

                startArrivalEditing();
                mainMenu.showArrivalEditing();

                StateHolder.getInstance().onArrivalMarkerClick();
                StateHolder.getInstance().logEvent("on_arrival_marker_click", new Bundle());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRateAppClick() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // The market: scheme is opened only if some installed app resolves it. If none does, an
        // error is shown, and only while the activity is active.
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

            // Finishing is posted to the main looper rather than called directly, so it runs after
            // this callback returns.
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else if (isActive()) {
            showMessage(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    public void onMapRefreshRequested() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    public void cancelPendingCallbacks() {
        // The handler and runnable are cleared only when both are set.
        if (pendingHandlerRef != null && pendingRunnable != null) {
            pendingHandlerRef.removeCallbacks(pendingRunnable);
            pendingHandlerRef = null;
            pendingRunnable = null;
        }
    }

    @Override
    public void onCurrentOrdersClick() {
        NewsRouter.getInstance().onOpenCurrentOrders();
        CurrentOrdersActivity.start(MainActivity.this, getLaunchSource());
    }

    /**
     * Runs on every map-ready event. cityCirclePending is set before any early return, but the
     * first-fix position is applied at most once: never after cityCircleShown is set or once a
     * departure exists.
     */
    @Override
    public void onMapReady() {
        cityCirclePending = true;

        if (cityCircleShown || NewsRouter.getInstance().isDepartureSet()) {
            return;
        }

        final LocationProvider locationManager = LocationProvider.getInstance();

        // The first fix is consumed here, before the last location is read. If no location is
        // known yet, this path will not try again on a later map-ready event.
        if (!locationManager.isFirstFixPending()) {
            return;
        }

        locationManager.setFirstFixPending(false);
        final Location last = locationManager.getLastLocation();

        if (last == null) {
            return;
        }

        final MapGeoPosition pos = new MapGeoPosition(last.getLatitude(), last.getLongitude());
        // Set only when a real location was found, so a null location leaves later calls free to
        // pass the cityCircleShown check.
        cityCircleShown = true;
        locationManager.setFirstFixPending(false);
        // While the camera is still animating, the position goes through onMapPositionChanged
        // after 500 ms instead of being geocoded at once.
        if (isMapAnimating()) {
            new Handler().postDelayed(() -> onMapPositionChanged(pos), 500);
        } else {
            requestDepartureGeocoding(pos);
        }
    }

    @Override
    public void onSecondaryAction() {
        handleSecondaryAction();
    }

    @Override
    public void onMenuRefreshRequested() {
        mainMenu.refresh();
    }

    @Override
    public void onCrewGroupsAnimate(View crewTypeSwitchAnimationView,
                  View additionalGroupAnimationView,
                  View busGroupAnimationView,
                  View[] crewTypeGroupViews,
                  int activeCrewTypeGroupPosition,
                  int additionalGroupPosition,
                  AnimationListeners.OnFinish animatorListener) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // No group animation runs for a missing or bus crew type. The offset comes from the
        // additional group height and the crew type view height.
        if (type == null || type.isBusType()) {
            return;
        }
        CrewSwitchAnimations.animateGroups(crewTypeSwitchAnimationView,
                additionalGroupAnimationView,
                busGroupAnimationView,
                crewTypeGroupViews,
                bottomContainer,
                activeCrewTypeGroupPosition,
                additionalGroupPosition,
                CrewSwitchAnimations.calculateOffset(
                        CrewSwitchAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                        mainMenu.getCrewTypeViewHeight(),
                        0),
                wrapAnimationCallback(animatorListener)
        );
    }

    @Override
    public void onAddressesReset() {
        // The arrival is dropped and map dragging goes back to picking the departure before the
        // menu resets to NOTHING_SELECTED.
        if (mainMenu != null) {
            NewsRouter.getInstance().resetArrival();
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.refresh();
        }

        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        applyAddressTypeToMap(AddressType.DEPARTURE);
        updateHeader();
        updateButtons();
        refreshAfterReset();
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                // The address-changed flag is cleared once it is read, even when the address is
                // locked. The pin and crews are reset only for an unlocked address.
                final boolean isAddressChanged = NewsRouter.getInstance().getUncreatedOrder().isAddressChanged();
                if (pinView != null && isAddressChanged) {
                    NewsRouter.getInstance().getUncreatedOrder().setAddressChanged(false);
                    if (!NewsRouter.getInstance().isAddressLocked()) {
                        pinView.reset();
                        clearTransportMarkers();
                        disposeTimer();
                        checkCrewSelection();
                    }
                }
                break;
            }

            // NOTHING_SELECTED is the only type that unlocks the drawer. Every other type,
            // including ones without a case, falls through to lockDrawerMenu.
            case NOTHING_SELECTED: {
                unlockDrawerMenu();
                return;
            }
        }
        lockDrawerMenu();
    }

    @Override
    public void onArrivalSelectionRequested() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.refresh();
    }

    @Override
    public void onGisLinkClick() {
        final String gisURL = LinksProvider.getInstance().getGisUrl();
        // A null or empty link does nothing. After the link opens, the activity finishes.
        if (!TextUtils.isEmpty(gisURL)) {
            BrowserUtils.open(this, gisURL);
            finishWithResult();
        }
    }

    @Override
    public void onCrewGroupAnimate(CrewTypeGroupView groupView) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type == null || type.isBusType()) {
            return;
        }
        CrewSwitchAnimations.animateGroup(
                groupView,
                bottomContainer,
                CrewSwitchAnimations.calculateOffset(
                        CrewSwitchAnimations.measureHeight(groupView.getAdditionalGroup()),
                        mainMenu.getCrewTypeViewHeight(),
                        0)
        );
    }

    @Override
    public void onStateUpdated() {
        refreshViews();
    }

    @Override
    public void onMenuHeightChanged() {
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
            mapView.refresh();
        }
    }

    /**
     * Does nothing unless transport mode is on and client info exists with route transport
     * enabled. A null ClientInfo counts as disabled.
     */
    @Override
    public void onRouteTransportRequested() {

        if (!AppSettings.getInstance().isTransportModeEnabled()) {
            return;
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
            return;
        }

        final RouteTransportManager transportManager = RouteTransportManager.getInstance();

        // The loading view is shown and old transport markers are cleared before the loader is
        // reset and observed, so stale markers are not left under the loading state.
        showRouteLoading();

        clearTransportMarkers();

        RouteTransportLoader.getInstance().reset();

        final Disposable disposable = RouteTransportLoader.getInstance().observeRouteTransport()
                .flatMap(transport -> loadTransportCount(transportManager, (List) transport))
                .subscribeOn(Schedulers.io())
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(count -> isTransportCountReady(this, ((Integer) count).intValue()))
                .subscribeOn(Schedulers.io())
                .flatMap(count -> loadTransportAfterCount(transportManager, (Integer) count))
                .flatMap(routes -> loadStopsAfterList(transportManager, (List) routes))
                .flatMap(stops -> loadLinesAfterList(transportManager, (List) stops))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(routePoints -> onOrdersLoaded(transportManager, (List) routePoints),
                        e -> onRouteTransportLoadFailed((Throwable) e));

        // The subscription is kept in disposables instead of being dropped. Success ends in
        // onOrdersLoaded and any failure in the chain ends in onRouteTransportLoadFailed.
        disposables.add(disposable);
    }

    public void resetMainMenuState() {
        if (mainMenu != null) {
            mainMenu.resetState();
        }
    }

    @Override
    public void onCrewTypesHeightChanged() {
        // The same computed height drives both the container animation and the crews button
        // margin.
        ViewAnimations.animateHeight(bottomContainer, calculateCrewTypeHeight());
        setCrewsButtonMargin(calculateCrewTypeHeight());
        updateCrewsButton(true);
    }

    @Override
    public void onMenuClosed() {}

    @Override
    protected void onChecksEnded() {
        if (mainMenu != null) {
            mainMenu.setCreateButtonEnabled(true);
        }
    }

    @Override
    public void onOrderButtonEnableRequested() {
        mainMenu.setCreateButtonEnabled(true);
    }

    @Override
    public void onMenuTabsAnimate(View crewTypeSwitchAnimationView,
                  View additionalGroupAnimationView,
                  View busGroupAnimationView,
                  View[] crewTypeGroupViews,
                  int activeCrewTypeGroupPosition,
                  AnimationListeners.OnFinish animatorListener) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (type == null || type.isBusType()) {
            return;
        }
        CrewSwitchAnimations.animateTabs(
                crewTypeSwitchAnimationView,
                additionalGroupAnimationView,
                busGroupAnimationView,
                crewTypeGroupViews,
                bottomContainer,
                mainMenu.getMenuTabsAndButtonView(),
                activeCrewTypeGroupPosition,
                CrewSwitchAnimations.calculateOffset(
                        CrewSwitchAnimations.measureHeight(mainMenu.getTabsAndButtonView().getAdditionalGroup()),
                        mainMenu.getCrewTypeViewHeight(),
                        0),
                wrapAnimationCallback(animatorListener));
    }

    public void refreshMainMenuState() {
        if (mainMenu != null) {
            mainMenu.refreshState();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        if (pinView != null) {
            pinView.setEditable(!AppSettings.getInstance().isTransportModeEnabled());
        }

        if (mapView != null) {
            mapView.refresh();

            if (RouteTransportManager.getInstance().isRouteShown()) {
                mapView.setTouchedByUser(false);
            }
        }

        // The type is read once here. lastCrewType below reads the selected type again after all
        // the handling.
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();

        // Delivery and partner types outside a super group always show the pin and bottom panel
        // and drop the arrival.
        if (type != null && !type.isInSuperGroup() && (type.isDeliveryType() || type.isPartnerType())) {
            if (pinView != null) {
                ViewAnimations.animateVisibility(pinView, true, this::onPinShown);
            }
            if (bottomContainer != null) {
                ViewAnimations.animateVisibility(bottomContainer, true, null);
            }

            NewsRouter.getInstance().resetArrival();
            if (mapView != null) {
                mapView.refresh();
            }
        }

        // Bus types hide the bonuses button and follow crew changes. Other types clear transport
        // markers instead.
        if (type != null && type.isBusType()) {
            subscribeCrewChanges();
            ViewAnimations.animateVisibility(bonusesButton, false, null);
        } else {
            clearTransportMarkers();
            if (isBonusesButtonAvailable()) {
                ViewAnimations.animateVisibility(bonusesButton, true, null);
            }
        }

        if (mapView != null) {
            mapView.refresh();
        }

        // An active offer hides the address panel, drops the arrival and always switches the
        // auction off with a zero price.
        if (OfferManager.getInstance().isOfferActive()) {
            ViewAnimations.animateVisibility(addressPanel, false, null);
            NewsRouter.getInstance().resetArrival();

            if (pinView != null) {
                ViewAnimations.animateVisibility(pinView, true, this::onPinShown);
            }
            if (bottomContainer != null) {
                ViewAnimations.animateVisibility(bottomContainer, true, null);
            }

            clearTransportMarkers();
            disposeTimer();

            if (mapView != null) {
                mapView.refresh();
            }

            AuctionManager.getInstance().setAuctionEnabled(false);
            AuctionManager.getInstance().setAuctionPrice(0);

            if (mainMenu != null) mainMenu.clearAuctionPrice();
        } else {
            // The address panel is hidden for delivery or partner types, a null or bus type, an
            // open dialog or sheet, or when no crew can be selected.
            if (type != null && (type.isDeliveryType() || type.isPartnerType())
                    || !canSelectCrew() || hasOpenDialog() || hasOpenSheet()
                    || type == null || type.isBusType()) {
                ViewAnimations.animateVisibility(addressPanel, false, null);

            } else {
                ViewAnimations.animateVisibility(addressPanel, true, null);
            }

            clearTransportMarkers();
            disposeTimer();
            clearCrewSession();
            checkCrewSelection();

            // The auction is turned off and its price zeroed whenever the type is null or cannot
            // use auction orders.
            if (type == null || !type.canUseAuctionOrders()) {
                AuctionManager.getInstance().setAuctionEnabled(false);
                AuctionManager.getInstance().setAuctionPrice(0);

                if (mainMenu != null) mainMenu.clearAuctionPrice();
            }
        }

        // Dynamic app shortcuts exist only from API 25, so older devices skip the update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (mainMenu != null && mainMenu.isAuctionGroupSelected()) {
            logAuctionCrewGroupSelect();
        }
        if (crewTypesSwitch != null && type != null && !type.isBusType() && crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }
    }

    @Override
    public void onReverseMenuChanged(boolean isReverseMenuActive) {
        // Non-short-circuit AND: both operands are always evaluated. The container is visible only
        // when the reverse menu is active and pin mode is on, and GONE otherwise.
        final boolean active = isReverseMenuActive & NewsRouter.getInstance().isPinModeEnabled();
        bottomContainer.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (mainMenu != null) {
            mainMenu.selectAddress(addressIndex);
        }
    }

    @Override
    public void onAddressPanelUpdate() {
        // Ignored in arrival mode, where the panel's visibility is left as it is.
        if (addressPanel != null && !isArrivalMode()) {
            addressPanel.setVisibility(isAddressPanelAvailable() ? View.VISIBLE : View.GONE);
        }
    }
}

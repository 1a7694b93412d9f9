package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import clientinfo.ClientInfoProvider;

import com.bumptech.glide.Glide;

import cost.PreliminaryCostProvider;

import crewtypes.CrewTypesProvider;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import geocoding.GeocodingManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import location.LocationProvider;

import news.NewsRouter;

import routes.RouteState;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import session.SessionState;

import state.OrderState;

import storage.DataStore;

import tutorial.TutorialSettings;

import ki.AddressType;
import ki.DisplayingType;
import ki.MarkersDisplayingType;
import ki.MenuState;

import updates.UpdatesManager;

import web.LinkOpener;

public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    /**
     * Static, so the flag is shared by every instance of this screen and outlives any one of them;
     * onNewIntent resets the menu to NOTHING_SELECTED while it is set.
     */
    private static boolean autoStart;

    // Приватные зависимости
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ConstraintLayout bottomContainer;
    private MainMapView mapView;
    private Button actionButton;
    private ConstraintLayout bonusesButton;
    private View addressPanel;
    private View bottomPanel;
    private PinView pinView;
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    // Приватные переменные
    private boolean addressSelecting;
    private boolean hasDepartureAddress;
    private boolean crewsLoaded;

    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private Disposable crewsSubscription;
    private Disposable crewTypesSubscription;
    private Disposable crewListSubscription;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Disposable cityInfoSubscription;
    private Handler cityHandler;
    private Runnable cityRunnable;
    private Handler routeHandler;
    private Runnable routeRunnable;
    private Runnable backRunnable;
    private Handler pendingHandlerRef;
    private Runnable pendingRunnable;

    @Override
    protected void  showAuction() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.AUCTION);
            mainMenu.refresh();
        }
    }

    /**
     * The panel is shown only when all of these hold: the crew count is shown, the order is not
     * restored, the user is registered and preorder is available. Every other case hides it with
     * GONE.
     */
    @Override
    public void updateAddressPanelVisibility(boolean isRegistered) {
        if (!shouldShowCrewCount() || OrderState.getInstance().isRestored()) {
            if (addressPanel != null) {
                addressPanel.setVisibility(View.GONE);
            }
            return;
        }
        if (addressPanel != null) {
            addressPanel.setVisibility(
                    !isRegistered
                            ? View.GONE
                            : (isPreorderAvailable() ? View.VISIBLE : View.GONE)
            );
        }
    }

    @Override
    protected void  resetMenu() {
        if (mainMenu != null) {
            mainMenu.reset();
            mainMenu.showDefault();
        }
    }

    @Override
    protected void  openAgreementOffer() {
        // Returns without a message when there is no menu or crew type, the crew type does not use
        // an agreement, or the URL is null or empty.
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (mainMenu == null || crewType == null) {
            return;
        }
        if (!crewType.isUseClientAgreement()) {
            return;
        }
        if (crewType.getAgreementOfferUrl() == null || crewType.getAgreementOfferUrl().isEmpty()) {
            return;
        }
        String link = crewType.getAgreementOfferUrl();
        if (link == null || link.isEmpty()) {
            showMessage(R.string.download_agreement_error);
        } else {
            LinkOpener.open(this, link, DataStore.getInstance());
        }
    }

    @Override
    public void onMapTap(MotionEvent ev) {
        // Касание передаётся карте как нажатие и отпускание
        ev.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(ev);
        ev.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(ev);
    }

    @Override
    protected void  refreshMenuContent() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.refreshContent();
        }
    }

    @Override
    public void onOrderCheckStarted() {
        super.onOrderCheckStarted();
    }

    @Override
    public void onPaymentOptionsRequired() {
        super.onPaymentOptionsRequired();

        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * 0 is View.VISIBLE. Only views that are visible right now are scaled, so hidden ones keep
     * their current scale. All six views must already be bound.
     */
    public void animateBottomViews(boolean animateIn) {
        if (bottomContainer.getVisibility() == 0) {
            animateScale(bottomContainer, animateIn);
        }
        if (floatingPanel.getVisibility() == 0) {
            animateScale(floatingPanel, animateIn);
        }
        if (bottomPanel.getVisibility() == 0) {
            animateScale(bottomPanel, animateIn);
        }
        if (addressPanel.getVisibility() == 0) {
            animateScale(addressPanel, animateIn);
        }
        if (crewTypesSwitch.getVisibility() == 0) {
            animateScale(crewTypesSwitch, animateIn);
        }
        if (bonusesButton.getVisibility() == 0) {
            animateScale(bonusesButton, animateIn);
        }
    }

    /**
     * A scale of 1 restores full size and 0 collapses the view over 250 ms. Visibility stays
     * unchanged, so a collapsed view still takes its place in the layout.
     */
    public void animateScale(View view, boolean z) {
        view.animate().scaleX(z ? 1.0f : 0.0f).scaleY(z ? 1.0f : 0.0f).setDuration(250L);
    }

    @Override
    public void onMenuResetRequested() {
         resetMenu();
    }

    @Override
    public void onMarkersDisplayingTypeChanged(MarkersDisplayingType displayingType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType);
            mapView.refresh();
        }
    }

    /**
     * Returns true only when a user name exists. Otherwise it shows the no-mail dialog, with this
     * activity as the listener, and returns false.
     */
    @Override
    public boolean checkEmailBeforePayment() {
        if (hasUserName()) {
            return true;
        }

        RequestErrorDialog noEmailDialog = new RequestErrorDialog(RequestErrorDialog.ErrorType.NO_MAIL_ERROR);
        noEmailDialog.setListener(this);
        noEmailDialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    @Override
    public void onOrderCheckFinished() {
        ConstraintLayout layout = this.rootLayout;
        if (layout != null) {
            hideKeyboard(layout);
        }
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.finishOrderCheck();
        }
    }

    @Override
    public void showError(int i) {
        showSnackbar(this.rootLayout, i, false);
    }

    @Override
    public void onRestartChecksRequested() {
        restartChecks();
    }

    @Override
    public void onPhoneRequired() {
        ConstraintLayout layout = this.rootLayout;
        if (layout != null) {
            hideKeyboard(layout);
        }
        if (mainMenu != null) {
            mainMenu.setState(MenuState.ADDING_PHONE);
        }
    }

    /**
     * There are three outcomes, checked in this order: navigateToAuth opens sign-in and clears the
     * menu state, confirmed creates an invoice, and anything else cancels back to payment options.
     */
    @Override
    public void onInvoiceDialogClosed(boolean confirmed, boolean navigateToAuth) {
        if (navigateToAuth) {
            if(mainMenu == null) {
                return;
            }

            AuthActivity.start(this, false);
            mainMenu.setState(MenuState.NOTHING_SELECTED);
            return;
        }

        if (confirmed) {
            if (mapView == null) {
                return;
            }

            double amount = mainMenu.getInvoiceRequestValue();
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            if (clientInfo == null) {
                return;
            }

            // A zero or negative amount creates no invoice and shows no message.
            if (amount > 0) {
                CreateInvoiceParam createInvoiceParam =
                        new CreateInvoiceParam(clientInfo.getId(), amount);
                requestInvoice(createInvoiceParam);
            }
            return;
        }

        if(mainMenu == null) {
            return;
        }

        mainMenu.onInvoiceCancelled();
        mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void openAddCard(String activationCode) {
        AddCardActivity.start(this, activationCode);
    }

    /**
     * Router and geocoding state are always reset. The default crew type is reselected only when
     * both a default type and the menu exist.
     */
    public void resetOrderToDefaultCrewType() {
        NewsRouter.getInstance().reset();
        GeocodingManager.getInstance().setResult(null);
        GeocodingManager.getInstance().setActive(false);
        GeocodingManager.getInstance().clear();

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        CrewType crewType = CrewTypesProvider.getInstance().getDefaultCrewType(clientInfo);

        if (crewType != null && mainMenu != null) {
            refreshMainMenuState();
            // The order is marked changed before the crew type is selected.
            OrderState.getInstance().setChanged(true);
            mainMenu.selectCrewType(crewType);
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesView();
    }

    @Override
    public void startArrivalSelection() {
        NewsRouter.getInstance().prepareArrivalSelection();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.startArrivalSelection();
        }
    }

    @Override
    protected void  showBecomeDriver() {
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.setState(MenuState.BECOME_DRIVER);
        }
    }

    /**
     * A null selection is ignored.
     */
    @Override
    public void onCrewTypesSelectionChanged(CrewTypesSwitch.Selection newValue) {
        boolean hasChanged = crewTypesSwitch != null && newValue != null;
        if (hasChanged) {
            crewTypesSwitch.setSelection(newValue);
            crewTypesSwitch.refresh();
        }
    }

    /**
     * The pin lowers only when a departure is selected, the menu is open, the pin is lifted and the
     * departure has coordinates.
     */
    @Override
    protected void  restorePinState() {
        if (NewsRouter.getInstance().isDepartureSelected() && isMainMenuOpened()) {
            AddressBeforeCreating address = NewsRouter.getInstance().getDepartureAddress();
            boolean hasOpen = pinView.isLifted();
            if (hasOpen && address != null && address.withCoordinates()) {
                pinView.lower(() -> hidePinView());
            }
        }

        boolean hasMenu = mainMenu != null;
        if (!hasMenu) {
            return;
        }
        hasMenu = mainMenu.needsGeocoding();
        if (!hasMenu) {
            return;
        }
        // Geocoding reruns 500 ms later, and only when the menu asks for it. geocodeHandler must
        // already exist, so this relies on onCreate having run.
        geocodeHandler.postDelayed(geocodeRunnable, 500);
    }

    /**
     * Debounce: each idle event cancels the previous pending check and schedules a new one 500 ms
     * out, so a burst of camera moves leads to only one updatePinState call, after the last one.
     */
    @Override
    public void onMapIdle() {
        if (!isMainMenuOpened()) {
            return;
        }

        cancelPendingCallbacks();

        pendingHandlerRef = new Handler();
        pendingRunnable = () -> updatePinState();
        pendingHandlerRef.postDelayed(pendingRunnable, 500);
    }

    /**
     * Uses the same e-mail gate as checkEmailBeforePayment. Amounts of zero or less are ignored.
     */
    @Override
    public void onFundsAmountSelected(double amount) {
        if (!hasUserName()) {
            RequestErrorDialog noEmailDialog = new RequestErrorDialog(RequestErrorDialog.ErrorType.NO_MAIL_ERROR);
            noEmailDialog.setListener(this);
            noEmailDialog.show(getSupportFragmentManager(), null, this);
            return;
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        if (amount > 0) {
            CreateInvoiceParam createInvoiceParam = new CreateInvoiceParam(clientInfo.getId(), amount);
            requestInvoice(createInvoiceParam);
        }
    }

    /**
     * A latitude or longitude of exactly 0 counts as no fix, the same as a null location, so a
     * point on the equator or the prime meridian also falls through to a fresh location request.
     */
    @Override
    public void onMyLocationClicked() {
        boolean isValid = true;
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location == null) {
            isValid = false;
        } else if (location.getLongitude() == 0) {
            isValid = false;
        } else if (location.getLatitude() == 0) {
            isValid = false;
        }

        if (isValid) {
            if (mapView != null) {
                MapGeoPosition mapGeoPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                mapView.moveTo(mapGeoPosition, true);
            }
            return;
        }

        // No new location request is started while geocoding is in progress.
        if (!GeocodingManager.getInstance().isInProgress()) {
            requestLocation( createLocationListener(),true);
        }
    }

    @Override
    protected void  showPinIfClosed() {
        if (!this.pinView.isLifted()) {
            this.pinView.lift(false);
        }
    }

    @Override
    public void onRecalculateRequested() {
        calculatePreliminaryCost();
    }

    @Override
    public void restartLocationUpdates() {
        disposePinSubscription();
        startLocationSubscription();
    }

    /**
     * The start button is disabled as soon as the map moves, but only while the bottom container
     * is visible.
     */
    @Override
    public void onMapMoved(MapGeoPosition mapCenter) {
        if (bottomContainer.getVisibility() == ConstraintLayout.VISIBLE) {
            setStartButtonEnabled(false);
        }

        // When the main menu is open, the pin lowers if it is lifted and the menu is not busy.
        // Otherwise it only lifts.
        boolean sclosingPin = false;
        if (isMainMenuOpened()) {
            sclosingPin = pinView != null && pinView.isLifted();
            sclosingPin = sclosingPin && isMainMenuClosed();
            if (sclosingPin) {
                pinView.lower(this::onPinClosedAfterMove);
            } else if (pinView != null) {
                pinView.lift();
            }
        }

        if (mainMenu != null) {
            mainMenu.setPanelVisible(false);
        }
    }

    @Override
    public void onMapRefreshRequested() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, () -> onFundsFilled());
    }

    /**
     * The camera moves only when the destination at the selected index has coordinates. Otherwise
     * the map stays where it is.
     */
    @Override
    public void onDestinationSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();

            int addressIndex = NewsRouter.getInstance().getSelectedDestinationIndex();
            AddressBeforeCreating address = NewsRouter.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(addressIndex);
            boolean hasCoordinates = address != null && address.withCoordinates();
            if (hasCoordinates) {
                mapView.selectAddressType(AddressType.ARRIVAL);
            }
        }

        // Hidden with GONE straight away, with no animation.
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (addressPanel != null) {
            addressPanel.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(2);
        }

        refreshMapIfReady();
    }

    /**
     * Restored orders, and orders with no departure when departure is required, get an empty cost
     * and no spinner. Nothing is recalculated for them.
     */
    @Override
    public void onOrderParamsChanged() {
        if (OrderState.getInstance().isRestored()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.clearCost();
            return;
        }
        if (NewsRouter.getInstance().getDepartureAddress() == null && !NewsRouter.getInstance().isAddressOptional()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.clearCost();
            return;
        }

        // An unfinished city-info subscription is dropped before a new update starts.
        if (cityInfoSubscription != null && !cityInfoSubscription.isDisposed()) {
            cityInfoSubscription.dispose();
            cityInfoSubscription = null;
        }

        if (PreliminaryCostProvider.getInstance().isCalculationEnabled()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }

        // The pending callback is cancelled before a new delayed update is scheduled, so quick
        // parameter changes collapse into one update.
        cancelPendingCallback();
        scheduleDelayedCheck();
    }

    /**
     * Takes a new request token before the chain starts. Cost stays marked not ready until the
     * loaded or error handler runs. The stages run strictly in order: readiness check, cost items,
     * time zone, then preliminary info. Each stage receives the previous stage's result.
     */
    @Override
    public void calculatePreliminaryCost() {
        requestToken = newRequestToken();

        mainMenu.setCostReady(false);

        Disposable subscription = PreliminaryCostProvider.getInstance().observeReady()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(isReady -> canCalculateCost(this, (Boolean) isReady))
                .observeOn(Schedulers.io())
                .flatMap(isReady -> checkCostCalculation((Boolean) isReady))
                .flatMap(isReady -> loadCostItems((Boolean) isReady))
                .flatMap(items -> loadTimeZone(this, (List) items))
                .flatMap(timeZone -> callLoadRouteInfoForZone(this, (TaxophoneTimeZone) timeZone))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(preliminaryInfo -> dispatchPreliminaryCost(this, (OrderPreliminaryInfo) preliminaryInfo),
                        throwable -> dispatchPreliminaryError(this, (Throwable) throwable));

        disposables.add(subscription);
    }

    @Override
    public void onMapTouched() {
        if (mainMenu != null) {
            mainMenu.setPanelVisible(false);
        }
    }

    /**
     * A padding of zero or less is ignored, so the map keeps the last padding it was given.
     */
    @Override
    public void onMenuHeightChanged(int padding) {
        if (mapView != null && padding > 0) {
            mapView.setBottomPadding(padding);
            mapView.refresh();
        }
    }

    /**
     * Chooses the arrival mode from the selected destination index, where -1 means no destination
     * is selected and the last one is used. With 3 destinations and -1, the index is 2, and since
     * 2 < 2 is false, setArrivalAddressMode runs. With index 0, 0 < 2 is true, so
     * enterArrivalSelectionMode runs. With 0 destinations and -1, the index is -1, and -1 < -1 is
     * false.
     */
    @Override
    public void onSavedAddressSelectionStarted() {
        AddressType type = SavedAddressesProvider.getInstance().getAddressTypeToSelect();

        NewsRouter router = NewsRouter.getInstance();
        if (type != null) {
            switch (type) {
                case DEPARTURE:
                    startSelectingDeparture();
                    break;
                case ARRIVAL:
                    int addressToSelectIndex =
                            router.getSelectedDestinationIndex() != -1
                                    ? router.getSelectedDestinationIndex()
                                    : router.getUncreatedOrder().getDestinationAddressesCount() - 1;

                    int destinationCount = router.getUncreatedOrder().getDestinationAddressesCount();
                    boolean hasMoreAddressesToSelect =
                            addressToSelectIndex < destinationCount - 1;

                    if (hasMoreAddressesToSelect) {
                        enterArrivalSelectionMode();
                    } else {
                        setArrivalAddressMode();
                    }
                    break;
                default:
                    break;
            }
        }

        ViewAnimations.animateVisibility(actionButton, true, null);

        if (mapView != null) {
            CrewTypesProvider.getInstance().setPreScreenCrewsEnabled(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        hideMainPanel();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.lift(false);
            ViewAnimations.animateVisibility(pinView, true, null);
        }

        // The running animation is cancelled first so it cannot finish after, and override, the
        // show animation started on the next line.
        ViewAnimations.cancelAnimation(bottomContainer);
        ViewAnimations.animateVisibility(bottomContainer, true, null);
        // The address panel is hidden only when the crew count is shown and the panel is visible
        // right now.
        if (shouldShowCrewCount() && addressPanel.getVisibility() == View.VISIBLE) {
            ViewAnimations.animateVisibility(addressPanel, false, null);
        }
    }

    @Override
    public void onEmailResult(boolean isRegistered, String email) {
        handleEmailResult(isRegistered, email);
    }

    @Override
    public void onChecksCompleted() {
        super.onChecksCompleted();
    }

    @Override
    protected OrdersHistoryActivity.Listener createOrdersHistoryListener() {
        return this::updateDisplayingType;
    }

    /**
     * True when there is no menu or the menu is not busy.
     */
    public boolean isMainMenuClosed() {
        if (mainMenu == null) {
            return true;
        }

        return !mainMenu.isBusy();
    }

    @Override
    public void openFamily() {
        FamilyActivity.start(this, this::onFamilyUpdated);
    }

    /**
     * Posted rather than called directly, so the menu hides after the current callback returns.
     */
    @Override
    public void onMenuHideRequested() {
        new Handler().post(() -> hideMainMenu());
    }

    /**
     * False when there is no menu, so callers such as onMapIdle do nothing.
     */
    public boolean isMainMenuOpened() {
        if (mainMenu == null) {
            return false;
        }

        return mainMenu.isOpened();
    }

    @Override
    public void onArrivalAddressEditing() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();

            AddressBeforeCreating dest = NewsRouter.getInstance().getArrivalAddress();
            boolean hasCoordinates = dest != null && dest.withCoordinates();
            if (hasCoordinates) {
                mapView.selectAddressType(AddressType.ARRIVAL);
            }
        }

        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (addressPanel != null) {
            addressPanel.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }

        refreshMapIfReady();
    }

    /**
     * A result other than RESULT_OK returns early for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 421) {
            boolean hasChanged = mainMenu != null;
            if (hasChanged) {
                mainMenu.onAddCardResult();
            }
        } else if (requestCode == 422) {
            handleIntentData(data);
        } else if (requestCode == 42) {
            handleGooglePayResult(data);
        }

        // Checked outside the chain above. Only a "change" extra equal to true refreshes the menu
        // settings.
        if (requestCode == 457) {
            Bundle bundle = data.getExtras();
            boolean hasChanged = bundle != null && bundle.getBoolean("change");
            if (hasChanged) {
                boolean hasMenu = mainMenu != null;
                if (hasMenu) {
                    mainMenu.onSettingsChanged();
                }
            }
        }
    }

    /**
     * The menu gets the back press first, and handleBackPress runs only if the menu did not
     * consume it.
     */
    @Override
    public void onBackPressed() {
        boolean isAddingWayPoint = mainMenu != null && mainMenu.handleBackPressed();
        if (isAddingWayPoint) {
            return;
        }

        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuScreen(MenuActivity.Screen.MAIN_ACTIVITY);
        setMenuContentView(R.layout.activity_main);

        boolean shouldShowTutorial = TutorialSettings.getInstance().shouldShowTutorial();
        if (shouldShowTutorial) {
            showTutorial();

            // The pin hint appears 2 s after the tutorial starts, and only on a first start that
            // shows the tutorial.
            new Handler().postDelayed(() -> showPinHintIfNeeded(), 2000);
        }

        // Marks the main screen as open before the views and subscriptions are set up.
        SessionState.getInstance().setMainScreenOpened(true);
        initMapView();
        bindViews();
        initBonusButton();
        setupPinView();
        initMapListeners();
        initMainMenu();
        setupReferralButton();
        initHandlers();
        subscribeMainScreenData();
        setupListeners();
        setupObservers();
        subscribeMenuHeight();
        subscribeVtmInfo();
        initActivityState();
        logPreScreenOpen();
        startDebouncedUpdate();
        subscribeToRouteTransport();
        initWaitProgressViews();
        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesView();
        updateBonusBlockVisibility();
    }

    /**
     * All three cancel methods run because each clears its own pending callback. mapView is set to
     * null after destroy so later callbacks skip it. super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        DataStore.getInstance().record(MainActivity.class, "onDestroy");
        disposables.clear();
        cityInfoSubscription = null;

        cancelPendingCallback();
        cancelScheduledTasks();
        cancelPendingCallbacks();

        if (mainMenu != null) {
            mainMenu.destroy();
        }
        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }

        // Route and city callbacks are removed only when both the handler and the runnable are
        // set.
        if (routeHandler != null && routeRunnable != null) {
            routeHandler.removeCallbacks(routeRunnable);
            routeHandler = null;
            routeRunnable = null;
        }
        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }

        LocationProvider.getInstance().stop();
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The menu goes back to NOTHING_SELECTED for an auto-start or a restored order.
        if (autoStart && mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }

        boolean isRestored = OrderState.getInstance().isRestored();
        if (isRestored && mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }

        SessionState.getInstance().setMainScreenOpened(true);
        updateMenuHeader();

        boolean shouldShowTutorial = TutorialSettings.getInstance().shouldShowTutorial();
        if (shouldShowTutorial) {
            showTutorial();
            if (pinView != null) {
                pinView.refresh();
            }
        }

        // A missing or detached map view is replaced. The old one is detached first.
        boolean needsNewMapView = mapView == null || !mapView.isAttached();
        if (needsNewMapView) {
            detachMapView();
            initMapView();
        }

        resetEmptyDisplayingType();
        updateAddressTypeToSelect();
        scheduleDelayedInit();

        boolean useBonus = isBonusEnabled();
        // Pending route data is cleared before the routes are loaded again.
        if (useBonus) {
            RouteState provider = RouteState.getInstance();
            provider.setPendingRoute(null);
            provider.setPendingRouteInfo(null);
            loadRoutes();
        }
    }

    /**
     * The map stops geocoding from both positions while paused, and crewsLoaded is reset only when
     * a map view exists. super.onPause runs last.
     */
    @Override
    protected void onPause() {
        cancelPinRunnable();

        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }

        if (mapView != null) {
            mapView.pause();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            crewsLoaded = false;
        }

        // geocodeHandler must be non-null here. It is created during onCreate.
        geocodeHandler.removeCallbacks(geocodeRunnable);

        if (mainMenu != null) {
            mainMenu.pause();
        }

        disposeSubscriptions();
        disposeTimer();
        disposePinSubscription();
        disposeAddressSubscription();

        UpdatesManager.getInstance().stop();
        hasDepartureAddress = true;

        onScreenPaused();

        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }

        super.onPause();
    }
}

package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import crews.CrewsProvider;

import cities.CityProvider;

import clientinfo.ClientInfoProvider;

import crewtypes.CrewTypesProvider;

import storage.DataStore;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import errors.ApiErrors;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import links.ReferralLink;

import location.LocationProvider;

import mapfactory.MapViewFactory;

import maps.MapSettings;

import ki.AddressType;
import ki.DisplayingType;

import news.NewsRouter;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.reactivestreams.Publisher;

import se.PaymentManager;

import preferences.AppPreferences;

import af.PromoCodeProvider;

import requests.PendingRequest;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import specialtransport.SpecialTransportProvider;

/**
 * Main screen. It registers itself as the listener for the menu, map, touch layer, crew type
 * switch and the road event creation, select crew and request error dialogs.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    private MapViewTouchableLayer mapTouchableLayer;
    private MainMapView mapView;

    @Nullable
    private SelectCrewDialog progressDialog;
    private FrameLayout mainContainer;

    private ConstraintLayout bonusesButton;

    private TextView arrivalTextView;

    private CrewTypesSwitch crewTypesSwitch;

    @Nullable
    private Disposable crewTypesSubscription;

    @Nullable
    private Disposable gpaySubscription;

    /**
     * Set to true only by the first global layout in setupLayoutListener, not by a lifecycle
     * callback.
     */
    private boolean isResumed;
    /**
     * Held until the first layout pass. It is then posted to the main looper once and cleared.
     */
    @Nullable
    private Runnable backRunnable;

    private boolean hasDepartureAddress;

    @Nullable
    private Disposable addressSubscription;

    private boolean cityCircleShown;

    private boolean cityCirclePending;

    @Nullable
    private Disposable crewsSubscription;

    private TextView routeLoadingTitle;

    private TextView routeLoadingSubtitle;

    private Button actionButton;
    private boolean alertShown;

    private View emptyView;
    private ProgressBar progressBar;

    MainMenuView mainMenu;

    private ConstraintLayout bottomContainer;

    private PinView pinView;

    /**
     * Set when crew types reload, so the next crew list refreshes the menu exactly once.
     */
    private boolean crewListPending;
    /**
     * Collects subscriptions for deep links, referral codes, the history address and debounced
     * updates. Subscriptions that must be replaced one at a time are kept in their own fields
     * instead.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final PublishSubject settingsStore = PublishSubject.create();

    private Single getActiveSettings() {
        return SpecialTransportProvider.getInstance().isAvailable() ? SpecialTransportProvider.getInstance().loadSettings() : Single.just(new HashMap<>());
    }

    private void dispatchMapTouch(MotionEvent ev) {
        mainContainer.dispatchTouchEvent(ev);
    }

    /**
     * Copies each field to a local before the check and nulls the field afterwards, so a repeated
     * call skips it. The address and crews subscriptions are released by their own methods.
     */
    private void disposeSubscriptions() {
        Disposable sub = crewTypesSubscription;
        if (sub != null) {
            sub.dispose();
            crewTypesSubscription = null;
        }
        Disposable subGpay = gpaySubscription;
        if (subGpay != null) {
            subGpay.dispose();
            gpaySubscription = null;
        }
    }

    public static void dispatchLoadError(MainActivity activity, Throwable error) {
        activity.showLoadError(error);
    }

    private void initCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    /**
     * Releases the old subscriptions before subscribing again, so two never run side by side. The
     * flag then lets onCrewListLoaded refresh the menu's crews.
     */
    private void onCrewTypesLoaded(List types) {
        disposeSubscriptions();
        subscribeCrewTypes();
        crewListPending = true;
    }

    /**
     * Loading views are hidden first so the dialog does not sit over a progress overlay.
     * NoMailException gets its own dialog type, and every other error gets the generic request
     * error. The error is reported in either case.
     */
    private void showErrorDialog(Throwable t) {
        hideLoadingViews();
        RequestErrorDialog.ErrorType dialogType = t instanceof ApiErrors.NoMailException ? RequestErrorDialog.ErrorType.NO_MAIL_ERROR : RequestErrorDialog.ErrorType.REQUEST_ERROR;
        RequestErrorDialog errorDialog = new RequestErrorDialog(dialogType);
        errorDialog.setListener(this);
        errorDialog.show(getSupportFragmentManager(), null, this);
        DataStore.getInstance().logError(t);
    }

    /**
     * Does nothing when there is no intent or the intent has no data URI.
     */
    private void handleIntentData(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            Single<String> observable = NewsRouter.getInstance()
                    .handleUri(uri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            Disposable subscription = observable
                    .subscribe(result -> deliverDeepLinkResult(this, result), DataStore.getInstance()::logError);

            disposables.add(subscription);
        }
    }

    /**
     * Activation runs only when all of these hold: the client is authorized and its info is
     * loaded, no referral code is stored locally, the server allows referral codes, the user has
     * not used one, no code for sharing exists, the stored link is valid and public sharing is not
     * disabled. An empty code counts the same as a null one.
     */
    private void checkReferralCodeEligibility() {
        boolean referralEnabled = AppPreferences.getInstance().isClientAuthorized();
        if (!referralEnabled) {
            return;
        }

        ClientInfo ci = ClientInfoProvider.getInstance().getClientInfo();
        if (ci == null) {
            return;
        }

        String rc = PromoCodeProvider.getInstance().getReferralCode();
        ReferralLink link = AppPreferences.getInstance().getReferralLink();
        boolean noPublicLinks = AppPreferences.getInstance().isReferralSharingDisabled();
        boolean serverPermitsRC = ci.isCanUseReferralCodes();

        if ((rc == null || rc.isEmpty())
                && serverPermitsRC
                && !ci.isRefCodeFromUsersUsed()
                && (ci.getRefCodeForSharing() == null || (ci.getRefCodeForSharing().isEmpty()))
                && link != null
                && link.isValid()
                && !noPublicLinks) {

            Single<CodeResponse> observable = PromoCodeProvider.getInstance().activateCode(link.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            Disposable subscription = observable
                    .subscribe(response -> callOnCodeResponse(this, response), DataStore.getInstance()::logError);

            disposables.add(subscription);
        }
    }

    private void disposeAddressSubscription() {
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
    }

    public static void onIgnoredError(Throwable error) {
        logIgnoredError(error);
    }

    private void setupReferralButton() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(v -> onMenuButtonClick(v));
    }

    private static boolean handleActivityError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Only the kinds "referral" and "promo" mark the code as applied. A null response or any other
     * kind is ignored.
     */
    private void onReferralCodeResponse(CodeResponse codeResponse) {
        if (codeResponse != null && (codeResponse.getKind().equals("referral") || codeResponse.getKind().equals("promo"))) {
            AppPreferences.getInstance().markPromoCodeApplied();
            showCodeAppliedSnackbar();
            logPromoKind(codeResponse.getKind());
        }
    }

    /**
     * The pending id is reset before the check, so it is consumed even when nothing loads. That
     * happens when the id is 0 or less, ordering is unavailable, or special transport is busy.
     */
    private void loadLastHistoryAddress() {
        long addressId = SavedAddressesProvider.getInstance().getPendingAddressId();
        SavedAddressesProvider.getInstance().resetPendingAddressId();
        int connected = NewsRouter.getInstance().isOrderingAvailable() && !SpecialTransportProvider.getInstance().isBusy() ? 1 : 0;
        if (addressId > 0 && connected != 0) {
            Single<HistoryAddress> requestObservable = SavedAddressesProvider.getInstance()
                    .loadAddress(addressId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1000, TimeUnit.MILLISECONDS);

            Disposable subscription = requestObservable
                    .subscribe(address -> callOnHistoryAddressSelected(this, address), DataStore.getInstance()::logError);

            disposables.add(subscription);
        }
    }

    private void setArrivalAddressMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.selectAddressType(AddressType.ARRIVAL);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
    }

    private void disposePinSubscription() {
        if (crewsSubscription != null) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }
    }

    /**
     * A route with at least one position is shown whole. With null or empty positions, the map
     * focuses the given address type instead.
     */
    private void applyAddressTypeToMap(AddressType addressType) {
        MapGeoPosition[] positions = NewsRouter.getInstance().getRoutePositions();
        if (mapView != null) {
            if (positions != null && positions.length > 0) {
                mapView.showRoute();
            } else {
                mapView.selectAddressType(addressType);
            }
        }
    }

    /**
     * The factory may return null. The screen then has no map, which is why the other methods
     * check mapView for null.
     */
    private void initMapView() {
        mapView = new MapViewFactory().create(this, this);
        if (mapView == null) {
            return;
        }

        // With an active order, the last location is the starting position only if neither
        // coordinate is exactly 0.
        if (hasActiveOrder()) {
            Location loc = LocationProvider.getInstance().getLastLocation();
            if (loc != null && loc.getLongitude() != 0 && loc.getLatitude() != 0) {
                mapView.setMapInitialPosition(new MapGeoPosition(loc.getLatitude(), loc.getLongitude()));
            }
        }

        FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);
        // The container is cleared before the fragment is added, so a re-init leaves only one map
        // fragment. initialize runs after the fragment is attached.
        mapContainer.removeAllViews();
        addFragment(R.id.main_activity_map_view_container, mapView);
        mapView.initialize();
    }

    // Retry handler: each failure is checked by handleActivityError and the retry is delayed by 3 s
    private Publisher applyLoadTimeout(Flowable request) {
        return request
                .filter(t -> handleActivityError(this, (Throwable) t))
                .delay(3000, TimeUnit.MILLISECONDS);
    }

    private void moveMapToDeparture(MapGeoPosition position) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void updateBonusBlockVisibility() {
        if (bonusesButton != null) {
            bonusesButton.setVisibility(AppPreferences.getInstance().isClientAuthorized() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * There are two states. If the client uses its remaining bonus and bonusLeft is at least
     * bonusValue, the toggle is locked, its listener removed and the clickable area pinned to the
     * button end. Otherwise the toggle is live and sits before the barrier.
     */
    private void updateBonusesView() {
        if (bonusesButton == null) {
            return;
        }

        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        boolean showBonuses = hasBonusAvailable();

        if (!showBonuses) {
            ViewAnimations.animateVisibility(bonusesButton, false, null);
            return;
        }

        ViewAnimations.animateVisibility(bonusesButton, true, null);

        View bonusesClickable = bonusesButton.findViewById(R.id.bonuses_clickable);
        TaxophoneSwitchView useBonusCheckBox = bonusesButton.findViewById(R.id.taxophone_checkbox_switch);
        View useBonusClickableView = bonusesButton.findViewById(R.id.bonuses_back);

        // Falls back to 0 when client info is not loaded yet.
        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0;
        TextView bonusesTitleLabel = bonusesButton.findViewById(R.id.bonuses_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitleLabel.setFirstBaselineToTopHeight(0);
        }
        bonusesClickable.setOnClickListener(v -> openBonusScreen(v));

        PaymentManager config = PaymentManager.getInstance();

        if (clientInfo != null && clientInfo.useBonusLeft() && clientInfo.getBonusLeft() >= clientInfo.getBonusValue()) {
            useBonusCheckBox.setEnabled(false);
            useBonusCheckBox.setClickable(false);
            useBonusClickableView.setEnabled(false);
            useBonusClickableView.setClickable(false);

            updateBonusIcon(false);

            useBonusCheckBox.setOnCheckedChangeListener(null);
            // The balance text is shown only when the client may view its balance. Otherwise the
            // text is cleared and the label is gone.
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitleLabel.setText(String.format(config.getBonusFormat(), bonusValue));
                bonusesTitleLabel.setVisibility(View.VISIBLE);
            } else {
                bonusesTitleLabel.setText(null);
                bonusesTitleLabel.setVisibility(View.GONE);
            }
            updateBonusesConstraints(true);
        } else {
            useBonusCheckBox.setEnabled(true);
            useBonusCheckBox.setClickable(true);
            useBonusClickableView.setEnabled(true);
            useBonusClickableView.setClickable(true);

            updateBonusIcon(true);
            if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitleLabel.setText(String.format(config.getBonusFormat(), bonusValue));
                bonusesTitleLabel.setVisibility(View.VISIBLE);
            } else {
                bonusesTitleLabel.setText(null);
                bonusesTitleLabel.setVisibility(View.GONE);
            }

            useBonusCheckBox.setChecked(hasPaymentBonus());
            useBonusCheckBox.setOnCheckedChangeListener(isChecked -> {
                applyBonusUsage(config, isChecked);
            });
            updateBonusesConstraints(false);
        }
    }

    public static void notifyAvailabilityChanged(MainActivity activity, Boolean available) {
        activity.onAvailabilityChanged(available);
    }

    /**
     * Each value from settingsStore, passed through debounce with 750 ms, reaches onDebouncedUpdate as a
     * Boolean.
     */
    private void startDebouncedUpdate() {
        Disposable stockSub = settingsStore.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onDebouncedUpdate(this, (Boolean) value));

        disposables.add(stockSub);
    }

    private void initMapListeners() {
        mainContainer = findViewById(R.id.main_activity_map_view_container);
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean longPressable = MapSettings.getInstance().isLongPressEnabled();
        mapTouchableLayer.setLongPressable(longPressable);
    }

    /**
     * The menu's crew list refreshes only once per crew type reload, while the pin refreshes on
     * every list.
     */
    private void onCrewListLoaded(List crews) {
        if (mainMenu != null && crewListPending) {
            crewListPending = false;
            mainMenu.refreshCrews();
        }
        refreshPinAndEnable();
    }

    private void onDeparturePositionChanged(MapGeoPosition coordinate) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(coordinate, false);
        }
        if (mainMenu != null) {
            mainMenu.setDepartureLoading(false);
        }
    }

    /**
     * Needs city info with a valid circle. The circle centre is geocoded as the departure only
     * while a circle is pending or on a 2GIS vector map. User following is switched off before
     * that request. cityCirclePending is not cleared here.
     */
    private void applyCityCircle() {
        CityInfo cityInfo = CityProvider.getInstance().getCurrentCity();
        if (cityInfo == null) {
            return;
        }
        CityInfo.CityCircle circle = cityInfo.getCityCircle();
        if (circle == null || !circle.isValid()) {
            return;
        }

        MapGeoPosition center = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
        if (cityCirclePending || isDoubleGisVectorMap()) {
            cityCircleShown = true;
            LocationProvider.getInstance().setFollowingUser(false);
            requestDepartureGeocoding(center);
        }
    }

    private void updateBonusIcon(boolean enabled) {
        if (bonusesButton == null) {
            return;
        }
        TextView bonusesTitleLabel = (TextView)bonusesButton.findViewById(R.id.bonuses_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitleLabel.setFirstBaselineToTopHeight(0);
        }
        ImageView bonusIcon = (ImageView)bonusesButton.findViewById(R.id.bonus_icon);
        if (enabled)
        {
            bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.accent));
            bonusesTitleLabel.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.vtm_info_text_color));
        }
        else
        {
            bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.order_history_header_text_color));
            bonusesTitleLabel.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.order_history_header_text_color));
        }
    }

    /**
     * Shown only to authorized clients who have at least two of the spec, bus and usual options.
     * With 0 or 1 there is nothing to switch. Selection and flags are set before refresh runs.
     */
    private void updateCrewTypesSwitch() {
        if (!AppPreferences.getInstance().isClientAuthorized()) {
            crewTypesSwitch.setVisibility(View.GONE);
        } else {
            CrewTypesProvider settings = CrewTypesProvider.getInstance();
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

            boolean showSpecButton = settings.isSpecialTransportEnabled() && isSpecialTransportAllowed();
            boolean showBusButton = clientInfo != null && clientInfo.isUseRouteTransport();
            boolean showUsualButton = settings.isUsualTransportEnabled();

            int buttonCount = 0;
            if (showSpecButton) {
                buttonCount++;
            }
            if (showBusButton) {
                buttonCount++;
            }
            if (showUsualButton) {
                buttonCount++;
            }

            if (buttonCount >= 2) {
                crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
                crewTypesSwitch.setShowSpec(showSpecButton);
                crewTypesSwitch.setShowBus(showBusButton);
                crewTypesSwitch.setShowUsual(showUsualButton);
                crewTypesSwitch.setVisibility(View.VISIBLE);
                crewTypesSwitch.refresh();
            } else {
                crewTypesSwitch.setVisibility(View.GONE);
            }
        }
    }

    public static SingleSource toBundleRequest(SpecialTransportProvider provider, CreateOrderBundleResponse response) {
        return createBundleRequest(provider, response);
    }

    /**
     * A one-shot listener. It removes itself on the first layout so later passes do not run it
     * again.
     */
    private void setupLayoutListener() {
        final View mainContainer = findViewById(android.R.id.content);
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // This is the height of the content view, not of the whole display.
                int screenHeight = mainContainer.getHeight();
                isResumed = true;

                if (backRunnable != null) {
                    // Posting defers the runnable until after the current layout pass. It is
                    // nulled so it runs only once.
                    new Handler(Looper.getMainLooper()).post(backRunnable);
                    backRunnable = null;
                }

                if (mainMenu != null) {
                    mainMenu.setScreenHeight(screenHeight);
                }
            }
        });
    }

    private void initMainMenu() {
        mainMenu = new MainMenuView(this);
        mainMenu.setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    private void onTimeZoneChanged(TaxophoneTimeZone notification) {
        if (mainMenu != null) {
            mainMenu.updateTime();
        }
    }

    private void showPinView() {
        pinView.bounce();
    }

    private void updateBonusesConstraints(boolean force) {
        ConstraintSet set = new ConstraintSet();
        set.clone(bonusesButton);
        // ConstraintSet side 7 is END and 6 is START. When forced, the clickable END meets the
        // button's END with margin 0. Otherwise it meets the barrier's START with smallest_margin.
        set.connect(
                R.id.bonuses_clickable,
                7,
                force ? R.id.bonuses_button : R.id.barrier,
                force ? 7 : 6,
                force ? 0 : (int)getResources().getDimension(R.dimen.smallest_margin)
        );
        set.applyTo(bonusesButton);
        // applyTo changes constraints only, so a layout is requested to show them.
        bonusesButton.requestLayout();
    }

    /**
     * The pin is hidden in bus mode while the map keeps selecting the departure.
     */
    private void setBusSelectedMode() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.selectAddressType(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * A null crew list shows "0". With a single hidden crew type the shown count is filtered, but
     * the padding still follows the full list size. For example, 12 crews filtered to 3 still get
     * micro_margin, while 9 crews get smallest_margin.
     */
    private void updateCrewCountBadge() {
        if (!shouldShowCrewCount()) {
            return;
        }

        List crews = CrewsProvider.getInstance().getCrews();
        if (crews == null) {
            arrivalTextView.setText("0");
            return;
        }

        if (hasSingleHiddenCrewType()) {
            List filtered = filterCrewsBySelectedType(crews);
            arrivalTextView.setText(String.valueOf(filtered.size()));
        } else {
            arrivalTextView.setText(String.valueOf(crews.size()));
        }

        int padding = crews.size() < 10
                ? (int) getResources().getDimension(R.dimen.smallest_margin)
                : (int) getResources().getDimension(R.dimen.micro_margin);
        arrivalTextView.setPadding(padding, 0, padding, 0);
    }

    private boolean shouldShowCrewCount() {
        return NewsRouter.getInstance().isCrewCountEnabled() && !isOrderScreenShown();
    }

    private void setupPinView() {
        pinView.setPoint(0);
        pinView.setOnClickListener(v -> onAnimateClick(v));
    }

    private void onSelectedTextChanged(String selectedText) {
        if (mainMenu != null) {
            mainMenu.updateAddresses();
        }
    }

    /**
     * Runs at most once per departure flag. The flag is cleared before the pin lowers, so later
     * calls return early. The pin bounces after it has lowered.
     */
    private void centerPinOnCreating(AddressBeforeCreating address) {
        if (!hasDepartureAddress || !NewsRouter.getInstance().isPinHintEnabled() || !isMainScreenActive()) {
            return;
        }

        if (pinView != null && pinView.isLifted() && address != null && address.withCoordinates()) {
            hasDepartureAddress = false;
            pinView.lower(() -> showPinView());
        }
    }

    /**
     * Null positions and positions without coordinates are ignored.
     */
    private void onMapPositionSelected(MapGeoPosition position) {
        if (mapView == null || position == null || !position.withCoordinates()) {
            return;
        }

        mapView.moveTo(position, true);
    }

    private void setCrewsButtonMargin(int bottom) {
        if (shouldShowCrewCount()) {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            // ConstraintSet side 4 is BOTTOM. The margin changes only while the crew count is
            // shown.
            set.setMargin(R.id.show_available_crews_button, 4, bottom);
            set.applyTo(rootLayout);
        }
    }

    private void setContainerBottomMargin(int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        // With no layout params the margin stays as it was.
        if (params != null) {
            params.bottomMargin = bottom;
            bottomContainer.setLayoutParams(params);
            bottomContainer.requestLayout();
        }
    }

    /**
     * Google Pay requires a Google Pay method that does not use bonuses, unlocked payment, and
     * both ordering and payment being available.
     */
    private boolean isGooglePayAvailable() {
        return PaymentManager.getInstance().getPaymentMethod().useGooglePay() &&
                !PaymentManager.getInstance().getPaymentMethod().useBonus() &&
                !PaymentManager.getInstance().isPaymentLocked() &&
                NewsRouter.getInstance().isOrderingAvailable() &&
                NewsRouter.getInstance().isPaymentAvailable();
    }

    private void initWaitProgressViews() {
        emptyView = findViewById(R.id.wait_progress_shadow);
        progressBar = findViewById(R.id.wait_progress_transfer_progress);
        routeLoadingTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        routeLoadingSubtitle = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private static SingleSource executePendingRequest(PendingRequest request, List list) {
        return request.execute();
    }

    /**
     * A null centre does nothing, even when a location is given. mapView must be non-null here.
     * The geocode flag is set before the map moves.
     */
    private void updateMapPosition(@Nullable MapGeoPosition mapCenter, boolean canGeocode, @Nullable Location location) {
        if (mapCenter != null) {
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.moveTo(mapCenter, true);
            if (location != null) {
                mapView.showUserLocation(location);
            }
        }
    }

    /**
     * True only for exactly one crew type that is hidden. A null list, an empty list or several
     * types give false.
     */
    private boolean hasSingleHiddenCrewType() {
        ListCrewTypes types = CrewTypesProvider.getInstance().getCrewTypes();
        if (types != null) {
            List<CrewType> typeList = types.getCrewTypes();
            if (typeList != null && typeList.size() == 1) {
                CrewType type = typeList.get(0);
                return type != null && type.isHidden();
            }
        }
        return false;
    }
}

package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderParams;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListeners;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.CrewSwitchAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.CrewTypeAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewHeightUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeGroupView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import account.AccountManager;
import ad.Settings;
import af.Network;
import af.PromoCodeProvider;
import alerts.AppDialog;
import app.AppStateManager;
import appearance.AppearanceSettings;
import auction.AuctionManager;
import bonuses.BonusProvider;
import browser.BrowserUtils;
import bundles.BundlesManager;
import bus.BusProvider;
import cache.CityDataCache;
import cache.CityRoutesCache;
import cd.PromoSettings;
import ce.Cache;
import cities.CityProvider;
import clientinfo.ClientInfoProvider;
import company.CompanyProvider;
import cost.PreliminaryCostProvider;
import crews.CrewsProvider;
import crewtypes.CrewTypesProvider;
import dialogs.FundsDialog;
import dialogs.OrderDialog;
import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.RoadEventDialog;
import dialogs.SelectCrewDialog;
import drafts.DraftManager;
import errors.ApiErrors;
import features.FeatureProvider;
import fi.CityChangeTexts;
import geo.GeoProvider;
import geocoding.GeocodingManager;
import jf.CrewTypeStorage;
import ke.Converter;
import ki.AddressType;
import ki.DisplayingType;
import ki.MapItem;
import ki.MarkersDisplayingType;
import ki.MenuState;
import ki.RoadEventMapItem;
import ki.StopMapItem;
import lf.Order;
import lf.OrdersSource;
import links.LinksProvider;
import links.ReferralLink;
import location.LocationProvider;
import mapfactory.MapViewFactory;
import maps.MapSettings;
import nd.CustomizationRepository;
import network.ConnectionChecker;
import news.NewsManager;
import news.NewsRouter;
import newsschedule.NewsSchedule;
import numbers.MathUtils;
import offers.OfferManager;
import preferences.AppPreferences;
import profile.ProfileProvider;
import qf.AppState;
import qh.CollectionUtils;
import qh.GeoUtils;
import referral.ReferralManager;
import requests.OrderRequest;
import requests.PendingRequest;
import rf.CompanyRepository;
import roadevents.RoadEventsManager;
import roadeventtypes.RoadEventTypesManager;
import routes.RouteState;
import routes.RouteTransportLoader;
import schedule.ScheduleManager;
import screens.ScreenNames;
import se.PaymentManager;
import session.SessionState;
import settings.AppSettings;
import settings.SettingsStore;
import specialtransport.SpecialTransportProvider;
import startup.LaunchManager;
import startup.StartupState;
import state.OrderState;
import state.StateHolder;
import storage.DataStore;
import sync.OrderSync;
import tf.TimeProvider;
import tilecache.TileStorage;
import tracking.Tracker;
import transport.RouteTransportEvents;
import transport.RouteTransportManager;
import tutorial.TutorialSettings;
import uistate.MainScreenState;
import updates.UpdatesManager;
import vf.Session;
import vtm.VtmProvider;
import web.LinkOpener;

/**
 * Главное окно приложения.
 * Управляет отображением карты, пина адреса, меню, выбором экипажа,
 * предварительным расчётом стоимости и созданием заказов.
 * <p>
 * Main screen. It registers itself as the listener for the menu, map, touch layer, crew type
 * switch and the road event creation, select crew and request error dialogs.
 * <p>
 * Main map screen. It handles menu, map, touch, dialog, city change and crew-type switch
 * callbacks, and keeps screen mode, pin, bonus and departure state in step with the shared
 * managers.
 * <p>
 * Main map screen. It reacts to map touches, city detection and crew type changes, and keeps the
 * pin, menu and bottom panels in step with the current order.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
        MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
        SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {
    /**
     * Static fields outlive any single activity instance and are shared by all of them.
     * Static so that startWithMenuReset and startWithRoute can set it before the new activity instance exists;
     * every instance in the process shares it.
     * Static, so the flag is shared by every instance of this screen and outlives any one of them;
     * onNewIntent resets the menu to NOTHING_SELECTED while it is set.
     */
    private static boolean autoStart;
    /**
     * Set by startWithRoute and consumed once by applyRouteSuggestions, which always clears it
     * afterwards.
     * Static, so the value is shared by every MainActivity instance and outlives a recreated
     * activity within the same process.
     * Static, so a value set while any instance of this activity was alive is still seen in
     * onResume and resets the crew type switch there.
     */
    private static RouteInfo routeInfo;
    /**
     * The city the screen last accepted. onCityDetected stores it when the detected city equals
     * the current one, and applyCity stores it when a new city is applied. resetCityState clears
     * it. showMainScreen schedules moveMapToDepartureCity only while it is set.
     */
    private CityInfo cityInfo;
    private View bottomPanel;
    /**
     * Makes confirmCityChange ask at most once. It is set before the dialog is built, even when no
     * dialog ends up shown, and only resetCityState, on a VTM change, clears it.
     */
    private boolean cityChangeAsked;
    private View emptyView;
    private ProgressBar progressBar;
    private MainMapView mapView;
    private TextView routeLoadingTitle;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView routeLoadingSubtitle;
    /**
     * Package-private. initMainMenu creates it during onCreate. Most methods null-check it, but
     * subscribeMenuHeight, calculatePreliminaryCost and parts of showMainScreen use it directly,
     * so they rely on onCreate having run.
     */
    MainMenuView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mainContainer;
    private ConstraintLayout bottomContainer;
    /**
     * The crew type that was selected when last checked. onCrewTypeChanged(CrewType) compares its
     * id with the new selection to decide whether to show the crew type hint. onResume and
     * onCrewTypeChanged() refresh it.
     */
    private CrewType lastCrewType;
    private Handler crewsHandler;
    private View addressPanel;
    private Runnable crewsRunnable;
    private TextView counterText;
    /**
     * Keeps showErrorDialog(String) to one open attribute error dialog. The dialog's dismiss
     * listener, finishRefresh, clearRefreshPending and clearAddressPending set it back to false.
     */
    private boolean addressPending;
    private ConstraintLayout locationButtonLayout;
    /**
     * onPause sets it true, and so does onResume when the order has a departure.
     * centerPinOnCreating lowers the lifted pin only while it is true and then clears it, so the
     * lowering happens once per return to the screen.
     */
    private boolean hasDepartureAddress;
    private PinView pinView;
    /**
     * True from the first startPinMoving of a map drag until resetDisplayAfterDelay or
     * resetScreenState runs. While it is true, later drags do not hide the menu again, and touch
     * up or cancel moves the pending geocodeRunnable to 500 ms from then.
     */
    private boolean geocodeRequested = false;
    private Button actionButton;
    /**
     * disposeAddressSubscription disposes and nulls it in onPause.
     */
    @Nullable
    private Disposable addressSubscription;
    /**
     * The last dialog built by showSelectCrewDialog. The order flow dismisses it before showing
     * errors or starting crew selection.
     */
    @Nullable
    private SelectCrewDialog selectCrewDialog;
    private View locationButton;
    private ImageView locationIcon;
    /**
     * Created in initHandlers during onCreate, with resetDisplayAfterDelay as the runnable.
     * onPause and parts of onMapTouch call removeCallbacks on it without a null check, so it must
     * be set before the first pause or touch.
     */
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    /**
     * onMapReady sets it true and nothing clears it. While it is true, or on the DOUBLE_GIS_VECTOR
     * map type, onResume and applyCityCircle may move the map and geocode a departure.
     */
    private boolean cityCirclePending;
    /**
     * Set on a finger-down that allows geocoding from the map position. refreshIfPending and the
     * ACTION_CANCEL branch of onMapTouch read it and clear it.
     */
    private boolean addressSelecting;
    /**
     * Lets onResume run the first-location path (updateDepartureFromPosition and
     * showLocationPrompt) only once per activity instance.
     */
    private boolean initialLoadStarted;
    /**
     * The crew refresh subscription from subscribeCrewList. Null means none is running, so
     * subscribeCrewList may start one. disposeTimer and handleCrewLoadError null it.
     */
    private Disposable crewListSubscription;
    /**
     * Started in onStart and disposed in onStop, so bonus state changes reach the screen only
     * while it is started.
     */
    private Disposable bonusSubscription;
    /**
     * The periodic preliminary cost subscription. When it is null, onResume starts it with
     * interval 0 and onPreliminaryInfoLoaded starts it with interval 60. onOrderParamsChanged
     * disposes and nulls it before scheduling a fresh calculation, and onDestroy nulls it after
     * clearing disposables.
     */
    private Disposable cityInfoSubscription;
    /**
     * Non-null while a crew type observation runs. subscribeCrewTypes starts one only when it is
     * null, and disposeSubscriptions nulls it.
     */
    @Nullable
    private Disposable crewTypesSubscription;
    /**
     * Keeps subscribeToRouteTransport to a single status subscription per activity, even though
     * onCreate and onProfileLoaded both call it.
     */
    private Disposable routeStatusSubscription;
    /**
     * This pair holds refreshCrewTypes, posted 150 ms after onCityDetected. A new detection
     * cancels the pending run first, and onDestroy removes it.
     */
    private Handler cityHandler;
    private Runnable cityRunnable;
    /**
     * The order stream from subscribeOrderStream. disposePinSubscription disposes it in onPause
     * and centerOnLocation, and handleLoadErrorAction nulls it after an error, so the next
     * onResume starts a fresh stream.
     */
    @Nullable
    private Disposable crewsSubscription;
    private boolean autoDetectEnabled;
    /**
     * resetAwaitingFlag and saveAddressBeforeCreating clear it.
     */
    private boolean awaitingFlag;
    /**
     * Holds refreshLayout, which scheduleDelayedUpdate posts 150 ms after a touch down.
     * cancelLayoutUpdate and refreshLayout itself clear the pair.
     */
    private Handler layoutHandler;
    private Runnable layoutRunnable;
    /**
     * Holds updatePinState, posted 500 ms after the pin comes down following a map move.
     * cancelPinRunnable removes it and nulls both fields.
     */
    private Handler pinHandler;
    private Runnable pinRunnable;
    /**
     * An action waiting for the first global layout. setupLayoutListener posts it to the main
     * looper and nulls it. togglePaymentOptions stores selectPaymentOptions here when that layout
     * has not happened yet.
     */
    @Nullable
    private Runnable backRunnable;
    /**
     * Only onDestroy touches this pair: it removes the runnable and nulls both fields.
     */
    private Handler routeHandler;
    private Runnable routeRunnable;
    private boolean hasRoute;
    /**
     * disposeSubscriptions disposes and nulls it together with crewTypesSubscription.
     */
    @Nullable
    private Disposable gpaySubscription;
    private Disposable promoSubscription;
    /**
     * Holds moveMapToDepartureCity for scheduleRouteRefresh. Each call cancels the pending run, so
     * only the latest delay runs.
     */
    private Handler delayedHandler;
    private Runnable delayedRunnable;
    /**
     * Size of the last order list passed to updateLoadedCount, 0 for a null or empty list.
     */
    private int loadedItemCount;
    /**
     * Added to mapCount for the orders button counter and its visibility in
     * updateBottomVisibility, onCrewTypesUpdated and updateCounterText.
     */
    private int activeRoadEventCount;
    /**
     * True when onAddressChanged reports an empty address for any type other than the departure.
     */
    private boolean destinationEmpty;
    private boolean initialCentering;
    /**
     * Every subscription is added here, so they are disposed together.
     * Every long-lived subscription in this class is added here.
     * Collects subscriptions for deep links, referral codes, the history address and debounced
     * updates. Subscriptions that must be replaced one at a time are kept in their own fields
     * instead.
     * Holds the map subscriptions started in requestDepartureGeocoding and
     * updateDepartureFromLocation.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The route transport load chain. onRouteTransportRequested disposes the previous one before
     * starting another.
     */
    private Disposable routeTransportSubscription;
    /**
     * Once true, onMapReady no longer centers on the first location fix. It is set whenever the
     * screen geocodes a city circle center or a first fix as the departure.
     */
    private boolean cityCircleShown = false;
    /**
     * False from centerOnLocation until enableAutoCenter runs DELAY_ON_LOCATION later. While it is
     * false, subscribeCrewTypes starts nothing.
     */
    private boolean autoCenterMap = true;
    /**
     * A raw PublishSubject. onOrderChecksPassed pushes Boolean.TRUE into it when the crew choice
     * is hidden, and startDebouncedUpdate turns those values into preliminary cost calculations.
     */
    private final PublishSubject settingsStore = PublishSubject.create();

    /**
     * The company news icon bound in bindViews. A click opens NewsActivity. Its visibility follows
     * the unread news state or the news count.
     */
    private View bottomSheetView;

    /**
     * Makes onPermissionResult call showLocationPrompt only after the first location grant in this
     * activity instance.
     */
    private boolean locationPermissionHandled;
    /**
     * Holds runDelayedCheck, which scheduleDelayedCheck posts 500 ms ahead. runDelayedCheck,
     * cancelPendingCallback and cancelScheduledTasks null the pair.
     */
    private Handler stateCheckHandler;
    private Runnable stateCheckRunnable;
    /**
     * Non-null while a profile load started by subscribeProfileUpdates is in flight, which stops a
     * second load from starting. onProfileLoaded and onProfileLoadError null it.
     */
    private Disposable profileSubscription;
    /**
     * Size of the last map of orders from the order stream, 0 for a null or empty map.
     * updateBottomVisibility reads it right after updateCountFromMap sets it.
     */
    private int mapCount;

    // --- Константы ---
    private static final long DELAY_SHOW_MAP = 1000L;
    /**
     * Wait in milliseconds in centerOnLocation between centering on a found location and turning
     * auto-centering back on.
     */
    private static final long DELAY_ON_LOCATION = 2000L;
    /**
     * The bonus panel bound in initBonusButton. updateBonusesView fills it, and most other code
     * null-checks it.
     */
    private ConstraintLayout bonusesButton;
    /**
     * Menu height measurements that feed setBottomMargin. disposeOrderRequest disposes it.
     */
    private Disposable heightSubscription;

    // --- Состояние ---
    private boolean locationRequested;

    /**
     * Bound to the crews count view in initCrewsButton. updateCrewCountBadge writes the number of
     * crews into it.
     */
    private TextView arrivalTextView;

    /**
     * The floating location button at the end edge, scaled with the bottom views.
     */
    private View floatingPanel;
    /**
     * Identifies the latest preliminary cost request.
     */
    private long requestToken;
    /**
     * Intent extra holding a saved address id. createAddressIntent writes it into shortcut intents
     * and initActivityState reads it back, with -1 meaning absent.
     */
    private static final String EXTRA_ADDRESS_ID = "address_id";
    /**
     * The launch source passed to CurrentOrdersActivity from this screen.
     */
    private static final String LAUNCH_SOURCE = "main_screen";

    /**
     * Set true on the first global layout in setupLayoutListener, not in onResume.
     * togglePaymentOptions defers its work until then.
     */
    private boolean isResumed;
    /**
     * Keeps showSpTransUnavailable to one dialog at a time. The dialog's dismiss listener clears
     * it through clearNeedsRefresh.
     */
    private boolean alertShown;

    /**
     * onCrewTypesLoaded sets it so that the next crew list refreshes the menu crews once, in
     * onCrewListLoaded.
     */
    private boolean crewListPending;
    /**
     * True from onResume until onPause (when a map view exists). refreshMapIfReady redraws crews
     * only while it is set.
     */
    private boolean crewsLoaded;
    /**
     * Holds a pin reset or restore posted 1750 ms after a touch ends. onPause and the next touch
     * clear the pair, and so do the pin reset methods themselves.
     */
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler uiHandler;
    private Handler handler;
    /**
     * Holds updatePinState, posted 500 ms after onMapIdle. cancelPendingCallbacks removes it on
     * touch down and in onDestroy.
     */
    private Handler pinStateHandler;
    private Runnable pinStateRunnable;

    /**
     * Static entry that the lambda in loadLastHistoryAddress uses to reach the private handler.
     */
    public static void callOnHistoryAddressSelected(MainActivity activity, HistoryAddress address) {
        activity.onHistoryAddressSelected(address);
    }

    /**
     * Runs on every onStart. It clears the drag state, shows the address hint only when a
     * departure exists and the pin may show, and re-attaches the menu if it is not in a window. It
     * then rebinds the orders, crews and location buttons and clears the saved addresses
     * provider's pending departure and destination.
     */
    private void restoreMainScreen() {
        resetScreenState();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        if (NewsRouter.getInstance().getCurrentOrder().getDepartureAddress() != null && canShowPin()) {
            if (NewsRouter.getInstance().getCurrentOrder().getDepartureAddress() != null && canShowPin()) {
                pinView.showAddressHint(null);
            }
        } else {
            // Without a departure, or when the pin may not show, the hint hides.
            pinView.hideAddressHint(false, null);
        }
        // The first start adds the menu to its container; on later starts it is already attached
        // and is not added again.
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

    /**
     * Second step of loadOrdersIfNeeded: after the order bundle loads, reloads the orders on the
     * io scheduler. The bundle response is not passed on.
     */
    private static SingleSource reloadOrdersAfterBundle(qf.OrdersProvider provider, CreateOrderBundleResponse response) {
        return provider.reloadOrders().subscribeOn(Schedulers.io());
    }

    /**
     * Posted 150 ms after onCityDetected. It compares the current selection with lastCrewType, so
     * the crew type hint shows if the city change switched the type.
     */
    private void refreshCrewTypes() {
        onCrewTypeChanged(crewtypes.CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    /**
     * A RouteChangedException offers the route suggests, an account error goes to its classifier and any
     * other error not shown yet to handleCreateOrderError. Every error is reported and the creating state
     * is reset.
     */
    private void handleOrderCreateError(Throwable error) {
        // The crew dialog is dismissed first so no error dialog opens beneath it.
        SelectCrewDialog dialog = selectCrewDialog;
        if (dialog != null && dialog.isShowing()) {
            selectCrewDialog.dismiss();
        }
        if (error instanceof OrderForCreatingResponse.RouteChangedException) {
            OrderForCreatingResponse.RouteChangedException routeError = (OrderForCreatingResponse.RouteChangedException) error;
            if (routeError.getData() != null && routeError.getData().getRouteInfo() != null
                    && !qh.CollectionUtils.isEmpty(routeError.getData().getRouteInfo().getRouteSuggests())) {
                MainActivity activity = this;
                // With route suggests the user chooses. The first callback stores the new route
                // info and refreshes the crew switch, and the second creates the order again.
                showRouteSuggests(routeError.getData(), () -> activity.onRouteInfoReceived(routeError),
                        () -> activity.createOrder(), null);
            } else {
                // Without suggests the message is shown, with a retry only when the pending order
                // step allows one. The retry calls createOrder, and cancel ends the creating
                // state.
                OrderParams step = NewsRouter.getInstance().getPendingStep();
                showOrderError(error.getMessage(), step != null && step.isRetryAllowed(), false, createCrewsCallback());
            }
        } else if (error instanceof OrderCreator.NoFundsException || error instanceof AuthManager.NotAuthorizedException) {
            handleOrderCreateAccountError(error);
        } else if (!(error instanceof OrderForCreatingResponse.RejectedException
                || error instanceof OrderForCreatingResponse.InsufficientFundsException)) {
            // The rejected and insufficient-funds answers showed their dialogs when they came.
            callHandleCreateOrderError(this, error);
        }
        // Logging and ending the creating state run for every error kind, after the branches
        // above.
        storage.DataStore.getInstance().logError(error);
        // Ends the creating state: NewsRouter's pending flag goes off, the menu stops loading and
        // both buttons are enabled.
        setOrderCreating(false, null);
    }

    /**
     * Fills the shared progress overlay for a route transport load. showWorkInProgress uses the
     * same four views with one start-aligned line, so each method sets the lines, gravity, both
     * texts and the background itself. hideLoadingViews hides the overlay.
     */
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

    /**
     * Runs on each onStart from restoreMainScreen. It hands the location button layout to the
     * menu, shows it, and sets the click handler and the tinted pointer icon. bindViews must bind
     * locationButton and locationIcon in onCreate before this runs.
     */
    private void setupLocationButton() {
        ConstraintLayout layout = locationButtonLayout = (ConstraintLayout) findViewById(R.id.find_current_location_button);
        mainMenu.attachLocationButton(layout);
        locationButtonLayout.setVisibility(View.VISIBLE);
        MainActivity activity = this;
        locationButton.setOnClickListener(view -> activity.onLocationButtonClicked(view));
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        locationIcon.setImageDrawable(icon);
    }

    /**
     * Last load step of loadOrdersIfNeeded: loads the orders whose ids OrdersProvider holds, on
     * the io scheduler.
     */
    private static SingleSource loadMapOrders(qf.OrdersProvider provider, Map crewTypes) {
        return provider.loadOrders(provider.getOrderIds()).subscribeOn(Schedulers.io());
    }

    private void dismissPinHint() {
        pinView.dismissHint();
    }

    /**
     * When guides are enabled and there are new ones, pauses the map first and then opens
     * GuidesActivity and marks the guides as shown. The block locks on the class object.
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
     * Puts the screen back to picking the departure by moving the map, with the menu at nothing
     * selected and pin point 0. Nothing changes unless both the map and the menu exist.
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

    /**
     * Runs 1 s after onCrewsLoaded: nothing selected, menu collapsed, create button on.
     */
    private void resetDisplayingType() {
        mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.collapse();
        mainMenu.setCreateButtonEnabled(true);
    }

    /**
     * Posted 2 s after the tutorial starts in onCreate. The hint shows only when the pin may show,
     * NewsRouter has pin hints on and a hint is set, and dismissPinHint is passed as its close
     * action.
     */
    private void showPinHintIfNeeded() {
        if (canShowPin() && NewsRouter.getInstance().isPinHintEnabled() && NewsRouter.getInstance().getPinHint() != null) {
            MainActivity activity = this;
            pinView.showAddressHint(() -> activity.dismissPinHint());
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

    /**
     * Binds the orders button on every onStart. The title is capped at the screen width divided by
     * 2.75; for example, 1080 px gives 392 px.
     */
    private void setupOrdersButton() {
        bottomPanel = findViewById(R.id.orders_button);
        MainActivity activity = this;
        findViewById(R.id.orders_clickable).setOnClickListener(view -> activity.onCurrentOrdersClick());
        counterText = (TextView) findViewById(R.id.orders_count);
        // counterText is assigned just above, and updateRequirementsCountBackground reads it, so
        // this order must stay.
        updateRequirementsCountBackground();
        TextView title = (TextView) findViewById(R.id.orders_title);
        title.setMaxWidth((int) (qh.ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    /**
     * Runs from the order stream's doOnNext after observeOn(mainThread), so the plain Handler here
     * uses the main looper. The displaying type resets 1 s later, while the creating state resets
     * and the crews show at once.
     */
    private void onCrewsLoaded(List crews) {
        if (mainMenu != null) {
            MainActivity activity = this;
            new Handler().postDelayed(() -> activity.resetDisplayingType(), 1000L);
        }
        resetOrderState();
        if (mainMenu != null)
            mainMenu.showCrews();
    }

    private void hidePinView() {
        pinView.dismissHint();
    }

    private static void logError(Throwable error) {
        storage.DataStore.getInstance().logError(error);
    }

    /**
     * Last step of onMenuResetRequested: departure picking first, then the menu clears its
     * addresses.
     */
    private void resetMenuState() {
        startSelectingDeparture();
        MainMenuView menu = mainMenu;
        if (menu != null) {
            menu.resetAddresses();
        }
    }

    /**
     * -1 is Snackbar.LENGTH_SHORT. The action opens the payment options section.
     */
    private void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, -1);
        MainActivity activity = this;
        snackbar.setAction(R.string.code_applied_action_msg, view -> activity.onPaymentOptionsClick(view));
        snackbar.show();
    }

    /**
     * Static entry used as the error handler of loadOrdersIfNeeded and by handleOrderCreateError.
     */
    public static void callHandleCreateOrderError(MainActivity activity, Throwable error) {
        activity.handleCreateOrderError(error);
    }

    public static boolean callIsCrewsErrorHandled(MainActivity activity, Throwable error) {
        return isCrewsErrorHandled(activity, error);
    }

    /**
     * Rebuilds home screen shortcuts from the saved addresses, only when shortcuts are enabled and
     * no orders are active. The list loads on io, and forwardUpdateShortcuts fills the empty
     * shortcuts list created here. ShortcutManager needs API 25, and both callers check
     * Build.VERSION_CODES.N_MR1 first.
     */
    private void updateShortcuts() {
        if (NewsRouter.getInstance().areShortcutsEnabled() && !qf.OrdersProvider.getInstance().hasActiveOrders()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            Single addresses = SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Consumer onLoaded = result -> forwardUpdateShortcuts(this, shortcuts, shortcutManager, (List) result);
            storage.DataStore logger = storage.DataStore.getInstance();
            Objects.requireNonNull(logger);
            Disposable disposable = addresses.subscribe(onLoaded, error -> logger.logError((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Sorts order errors by message. The exact text "special transport unavailable" shows the
     * unavailable dialog and resets special transport. A message starting with "attr error" goes
     * to showErrorDialog(String). Any other error, including one with a null message, shows the
     * generic snackbar.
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
     * Cancels refreshLayout only when both fields are set, and only then nulls them.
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
     * The dialog cannot be cancelled. Yes applies the new city through onCityChangeConfirmed, and
     * no sends the map back to the current city.
     */
    private void confirmCityChange(CityInfo newCity) {
        if (!cityChangeAsked) {
            cityChangeAsked = true;
            CityInfo currentCity = CityProvider.getInstance().getCurrentCity();
            if (newCity != null && currentCity != null) {
                new alerts.AppDialog.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(CityChangeTexts.build(currentCity.getName(), newCity.getName()))
                        .setPositiveButton(android.R.string.yes, () -> onCityChangeConfirmed(newCity))
                        .setNegativeButton(android.R.string.no, this::onCityChangeDeclined)
                        .setCancelable(false).show(alerts.AppDialog.Builder.getTag());
            }
        }
    }

    public static void callOnCrewTypesLoaded(MainActivity activity, List types) {
        activity.onCrewTypesLoaded(types);
    }

    /**
     * Called on touch down. refreshLayout puts the map padding back to the menu height 150 ms
     * later. Each call puts a new Handler and runnable into the fields.
     */
    private void scheduleDelayedUpdate() {
        layoutHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = layoutRunnable = () -> activity.refreshLayout();
        layoutHandler.postDelayed(runnable, 150L);
    }

    /**
     * Runs in onStart's chain for an authorized user. It loads the order bundle, then reloads the
     * orders, then loads the orders for the known ids, all on io, and finally calls deliverOrders
     * on the main thread. Errors go to handleCreateOrderError, which shows the same messages as
     * order creation.
     */
    private void loadOrdersIfNeeded(boolean authorized) {
        if (authorized) {
            qf.OrdersProvider provider = qf.OrdersProvider.getInstance();
            Disposable disposable = provider.loadOrderBundle().subscribeOn(Schedulers.io())
                    .flatMap(response -> reloadOrdersAfterBundle(provider, response))
                    .flatMap(crewTypes -> forwardLoadMapOrders(provider, (Map) crewTypes)).observeOn(AndroidSchedulers.mainThread())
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
     * A plain start. Clearing autoStart keeps onNewIntent from resetting the menu.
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
     * Sends a requested or saved promo code once the client info allows it. An entered code wins
     * over the saved one, and a code equal to the client's own sharing code, ignoring case, is
     * dropped. A code is sent only when one was requested or saved, the client may use promo codes
     * or an unused referral code, and the code differs from the applied one.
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
        String code = af.PromoCodeProvider.getInstance().getEnteredCode();
        if (code == null || code.isEmpty()) {
            code = promoSettings.getPromoCode();
        }
        String refCodeForSharing = ClientInfoProvider.getInstance().getClientInfo().getRefCodeForSharing();
        // For example, with no entered code, a saved code "ABC" and a sharing code "abc", the
        // codes match ignoring case, so the saved code is cleared and nothing is sent.
        if (code != null && !code.isEmpty() && refCodeForSharing != null && !refCodeForSharing.isEmpty()
                && code.equalsIgnoreCase(refCodeForSharing)) {
            promoSettings.clearPromoCode();
            return;
        }
        boolean canUsePromoCodes = info.isCanUsePromoCodes();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        boolean referralUsed = promoCodes.isReferralUsed();
        // && binds tighter than ||, so the first part reads: a code was requested, or a non-empty
        // promo code is saved.
        if ((promoSettings.isCodeRequested() || promoSettings.getPromoCode() != null && !promoSettings.getPromoCode().isEmpty())
                && (canUsePromoCodes || canUseReferralCodes && !referralUsed)) {
            String pendingCode;
            // A pending code is preferred over the saved promo code.
            if (promoSettings.getPendingCode() != null && !promoSettings.getPendingCode().isEmpty()) {
                pendingCode = promoSettings.getPendingCode();
            } else {
                pendingCode = promoSettings.getPromoCode();
            }
            String appliedCode = af.PromoCodeProvider.getInstance().getAppliedCode();
            if (pendingCode != null && !pendingCode.isEmpty() && !pendingCode.equals(appliedCode)) {
                promoSettings.markCodeSending();
                String codeToSend = pendingCode;
                // The code is sent 3000 ms after markCodeSending, on io. The timer tick is passed
                // to requestCityStreamAction as its last argument.
                Observable request = Observable.timer(3000L, TimeUnit.MILLISECONDS).flatMap(tick -> requestCityStreamAction(promoCodes, codeToSend, tick))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                Consumer onApplied = response -> callOnPromoCodeApplied(this, promoSettings, codeToSend, (CodeResponse) response);
                storage.DataStore logger = storage.DataStore.getInstance();
                Objects.requireNonNull(logger);
                // Errors are only logged. The subscription joins disposables and ends with the
                // activity.
                Disposable disposable = request.subscribe(onApplied, error -> logger.logError((Throwable) error));
                disposables.add(disposable);
            }
        }
    }

    /**
     * Profile step of onStart's chain: only the first profile emission is used.
     */
    private static MaybeSource loadUserProfile(Boolean authorized) {
        return profile.ProfileProvider.getInstance().loadProfile().firstElement();
    }

    /**
     * Moves the location button layout by the bottom panels' combined height.
     */
    private void updateLocationPanel() {
        AnimationUtils.translateY(locationButtonLayout, calculateCrewTypeHeight());
    }

    private void updateLoadedCount(List items) {
        loadedItemCount = items != null && !items.isEmpty() ? items.size() : 0;
    }

    /**
     * Back closes an open start drawer first, then collapses an expanded
     * menu, and only then clears pendingAction and runs the default back.
     */
    private void handleBackPress() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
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
     * Debounces moveMapToDepartureCity: any pending run is removed and a new one is posted after
     * delay ms. updateDisplayingType passes 500 and showMainScreen passes 1000.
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
        logError(error);
    }

    public static void callUpdateLoadedCount(MainActivity activity, List items) {
        activity.updateLoadedCount(items);
    }

    /**
     * Restores a pending order step. applyOrderInfo copies the step's fields into the order, and
     * then the menu opens the matching section. The requirements step opens requirements only when
     * the step's crew type has some, and the pre-order time step opens the time only when
     * NewsRouter allows it. The address, crew, payment and comment steps go to nothing selected,
     * and the order params are cleared afterwards in every case.
     */
    private void updateCrewState(OrderParams step) {
        if (mainMenu != null) {
            applyOrderInfo(step);
            MainMenuView menu;
            ki.MenuState state;
            if (step.isRequirementsStep()) {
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
            NewsRouter.getInstance().clearOrderParams();
        }
    }

    /**
     * Time zone step of a cost chain: returns the preliminary info source as a Maybe.
     */
    private MaybeSource requestCurrentZone(List types) {
        return getPreliminaryInfoSingle();
    }

    /**
     * Callback after the pin's drop animation in onRoadEventsChanged. It hides the pin when
     * NewsRouter says the pin is not visible, then refreshes the map and the pin.
     */
    private void updateMapPanel() {
        if (!NewsRouter.getInstance().isPinVisible()) {
            AnimationUtils.setVisibleAnimated(pinView, false, null);
        }
        refreshPinAndEnable();
    }

    private static boolean isRouteErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Runs the order checks and passes their result to onStateChecked, which sets the start
     * button.
     */
    private void runStateCheck() {
        MainActivity activity = this;
        runChecks(result -> activity.onStateChecked(result));
    }

    /**
     * Handles the Google Pay result. The create button comes back and the card description is
     * stored even without a token. Only a non-empty token is stored, and then the flow moves on to
     * crew selection with Google Pay no longer needed.
     */
    private void handleGooglePayResult(Intent intent) {
        mainMenu.setCreateButtonEnabled(true);
        NewsRouter.getInstance().setGpayUsed(true);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = getGpayToken(paymentData);
        PaymentManager.getInstance().getGpayData().setgPayCardInfo(getGpayCardInfo(paymentData));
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
     * Runs in onStart and takes one branch. Bonus payment clears the selected card and bonus and
     * toggles the payment options. Otherwise an unfinished pending step is restored, and failing
     * that the promo codes are checked.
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

    /**
     * Last step of calculatePreliminaryCost: turns the preliminary info source into a Maybe.
     */
    private MaybeSource loadRouteInfoForZone(TaxophoneTimeZone zone) {
        return getRouteInfoObservable().toMaybe();
    }

    private void hidePinOnStart() {
        pinView.dismissHint();
    }

    private Publisher withRouteTimeout(Flowable errors) {
        return errors.filter(error -> isRouteErrorHandled(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Re-enables the create button, and shows the error snackbar only while the screen is visible.
     */
    private void showCreateOrderError() {
        mainMenu.setCreateButtonEnabled(true);
        if (isScreenVisible()) {
            showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * Creates the order through Google Pay. The chain creates a transaction, then a payment with
     * the device id, then requests the order data, checks the answer and produces a created flag.
     * handleOrderCreatingResponse runs in doOnSuccess after observeOn(mainThread), so its dialogs
     * open on the main thread, and an exception it throws ends the chain in onGpayOrderError.
     * subscribeOn(io) sets where the transaction request starts.
     */
    private void startGooglePay() {
        PaymentManager paymentProvider = PaymentManager.getInstance();
        String deviceId = PaymentManager.getInstance().getDeviceId(this);
        Disposable disposable = paymentProvider.createGpayTransaction()
                .flatMap(transaction -> forwardStartGpayPayment(deviceId, transaction))
                .flatMap(deviceInfo -> forwardLoadOrderData((DeviceInfo) deviceInfo)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSuccess(response -> forwardHandleOrderCreatingResponse(this, (OrderForCreatingResponse) response))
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
     * Sets the button's enabled, clickable and focusable state. Its parent is dimmed to 0.65 alpha
     * while the button is disabled, and the parent gets the opposite enabled, clickable and
     * focusable flags.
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

    private void handlePreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) {
        subscribeDrawerState();
    }

    /**
     * Runs 1750 ms after road events change on the pre-screen. It lowers a lifted pin, dismissing
     * the hint when the pin is down, and redraws the crews if the map is ready.
     */
    private void updatePinAfterGeocode() {
        if (pinView != null && pinView.isLifted()) {
            pinView.lower(() -> hidePinOnStart());
            refreshMapIfReady();
        }
    }

    /**
     * Crew map step of the order stream: reloads OrdersProvider's orders on io.
     */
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
                        // A suggest whose route id the manager does not know is skipped. The
                        // second argument is the negation of isBackWay.
                        newSuggests.add(new RouteTransportSuggest(route, !isBackWay));
                    }
                }

                settings.setRouteSuggests(newSuggests);

                // The first known route becomes the selected one, and the menu redraws its routes.
                if (!CollectionUtils.isEmpty(newSuggests)) {
                    RouteTransportSuggest routeSuggest = newSuggests.get(0);
                    settings.setSelectedRoute(routeSuggest.getRoute());
                    if (mainMenu != null) {
                        mainMenu.refreshRoutes();
                    }
                }
            }

            Long sourceStopId = routeInfo.getSourceStopId();
            // A stop id of 0 is treated like no stop.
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

    public static void startWithMenuReset(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // With autoStart set, onNewIntent resets the menu to nothing selected when this intent
        // reaches an existing instance.
        autoStart = true;
        context.startActivity(intent);
    }

    public static ObservableSource requestCityStreamAction(PromoCodeProvider provider, String name, Long crewId) {
        return requestCityStream(provider, name, crewId);
    }

    public static void onSwitchStateChangedAction(MainActivity activity, boolean value) {
        activity.onSwitchStateChanged(value);
    }

    /**
     * Keeps the crews whose group id equals the selected type's id; for example, type 5 keeps the
     * crews of group 5. With no selected type, or a null or empty list, the list comes back
     * unchanged.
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
     * Resets order creation first. A missing-funds error then opens the funds dialog, a
     * not-authorized error goes to onNotAuthorized, and anything else shows the generic error.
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

    private void updateCountFromMap(Map map) {
        mapCount = (map == null || map.isEmpty()) ? 0 : map.size();
    }

    private void logAuctionCrewGroupSelect() {
        StateHolder stateHolder = StateHolder.getInstance();
        stateHolder.logEvent("on_auction_crewgroup_select", new Bundle());
    }

    public static void startWithRoute(Context context, RouteInfo route) {
        // routeInfo is static, so the new instance, or the one reused through onNewIntent, can
        // read it. applyRouteSuggestions consumes it.
        routeInfo = route;
        autoStart = true;
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void updateCountFromMapAction(MainActivity activity, Map map) {
        activity.updateCountFromMap(map);
    }

    public static void onCrewsErrorAction(MainActivity activity, Throwable exception) {
        activity.handleCrewLoadError(exception);
    }

    /**
     * Result code 1 is Activity.RESULT_FIRST_USER. The keyboard hides before the screen finishes.
     */
    private void finishWithResult() {
        hideKeyboard();
        setResult(1);
        finish();
    }

    /**
     * Filter in onStart's chain. For a registered client the result is true only when the client
     * is authorized and needs no reauthorization; otherwise AuthActivity opens. For an
     * unregistered client only the authorization flag is returned.
     */
    private boolean checkAuthorized(final Boolean flag) {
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

    /**
     * Shows the orders button when the feature forces it or when road events plus orders exceed 0.
     * For example, 0 events and 3 orders show the button with "3". The counter hides at 0.
     */
    private void updateBottomVisibility(Map map) {
        int total = activeRoadEventCount + mapCount;

        boolean isAlwaysVisible = FeatureProvider.getInstance().isOrdersPanelAlwaysVisible();

        int visibility;
        if (isAlwaysVisible) {
            visibility = View.VISIBLE;
        } else {
            visibility = total > 0 ? View.VISIBLE : View.GONE;
        }
        bottomPanel.setVisibility(visibility);

        setCounterText(total, counterText);
    }

    /**
     * Only the kinds "referral" and "promo" are logged; any other kind, or an empty one, is
     * ignored.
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

    public static SingleSource continueOrderCreationAction(MainActivity activity, GeoProvider geo, OrderForCreatingResponse response) {
        return activity.continueOrderCreation(geo, response);
    }

    /**
     * Swaps a detected city for the equal instance VtmProvider holds, looking first in the current
     * VTM's cities and then in getCities(false). Without VTM info, or with no match, the argument
     * comes back. Matching relies on CityInfo.equals.
     */
    private CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtmInfo = VtmProvider.getInstance().getVtmInfo();
        if (vtmInfo == null) return city;

        List vtmCities = vtmInfo.getCities();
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

    /**
     * Completes into Boolean.TRUE once the payment options update finishes.
     */
    private static MaybeSource buildPaymentOptions(Boolean isFirstUpdate) {
        return NewsRouter.getInstance().getPaymentOptionsUpdates().toSingleDefault(Boolean.TRUE).toMaybe();
    }

    private void selectPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private static boolean isSessionErrorAction(MainActivity activity, Throwable throwable) {
        return activity.isSessionError(throwable);
    }

    private void logCreateOrderClick() {
        StateHolder.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Loads the profile once for an authorized client with bonuses or bus mode on and special mode
     * off. A load already in flight stops a second one.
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

        // Only completion matters: ignoreElements drops the profile values, and onProfileLoaded
        // runs on the main thread.
        profileSubscription = ProfileProvider.getInstance().loadProfile().ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onProfileLoaded(), throwable -> onProfileLoadError(throwable));

        this.disposables.add(profileSubscription);
    }

    /**
     * retryWhen handler of the order stream's first retry.
     */
    public static Publisher withOrderTimeoutAction(MainActivity activity, Flowable upstream) {
       return activity.withOrderTimeout(upstream);
    }

    /**
     * Wraps a menu animation callback so the map's bottom padding follows the menu after the
     * callback has run.
     */
    private AnimationListeners.OnFinish wrapAnimationCallback(AnimationListeners.OnFinish callback) {
        return () -> applyAnimationAndPadding(callback);
    }

    /**
     * Builds at most 5 dynamic shortcuts from the current city's addresses, sorted by usage,
     * skipping addresses without a name; for example, 7 named addresses give shortcuts for the
     * first 5. With addresses, the old shortcuts are removed and the new set is installed; with
     * none, all dynamic shortcuts are removed.
     */
    private void updateShortcuts(List<ShortcutInfo> infos, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            CityInfo city = VtmProvider.getInstance().getCurrentCity();
            addresses = SavedAddressesProvider.getInstance().filterByCity(addresses, city);
            Collections.sort(addresses, new HistoryAddress.UsageComparator());

            for (HistoryAddress address : addresses) {
                String name = address.getName();
                if (name != null && !name.isEmpty()) {
                    final int maxDynamicShortcuts = 5;
                    int dynamicCount = infos.size();
                    if (dynamicCount < maxDynamicShortcuts) {
                        // The shortcut id is the address id as text. Its intent reopens this
                        // screen with the address id as an extra.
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

    /**
     * Passes on only errors for which isSessionErrorAction returns true, each 3000 ms later.
     * retryWhen resubscribes on each error that passes.
     */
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

    /**
     * onResume calls this when a map view exists, and disposePinSubscription ends the stream in
     * onPause, so each resume starts one stream. doOnNext runs after observeOn(mainThread), so
     * onCrewsLoaded touches views on the main thread.
     */
    private void subscribeOrderStream() {
        NewsRouter dataStore = NewsRouter.getInstance();

        if (!ProfileProvider.getInstance().isAuthorized()) {
            return;
        }

        if (!dataStore.isOrdersPollingEnabled()) {
            return;
        }

        // Step order matters: updateCountFromMapAction must run before
        // forwardUpdateBottomVisibility, because the latter reads mapCount. Runs only for an
        // authorized user with order polling enabled.
        crewsSubscription = dataStore.observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(upstream -> withOrderTimeoutAction(this, (Flowable) upstream))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(list -> forwardOnCrewsLoaded(this, (List) list))
                .subscribeOn(Schedulers.io())
                .retryWhen(upstream -> withRetryTimeoutAction(this, (Flowable) upstream))
                .flatMapSingle(list -> callBuildCrewsSingle(this, (List) list))
                .doOnNext(map -> updateCountFromMapAction(this, (Map) map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        map -> forwardUpdateBottomVisibility(this, (Map) map),
                        throwable -> handleLoadErrorAction(this, (Throwable) throwable)
                );

        this.disposables.add(crewsSubscription);
    }

    public static void onPermissionResultAction(MainActivity activity, Permission permission) {
        activity.onPermissionResult(permission);
    }

    /**
     * Bus mode wins over special mode. When neither is on, the result is AUTO.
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
     * Locks the pin for an unauthorized client, ends its geocoding state, and lowers it if it is
     * lifted.
     */
    private void onGeocodeFinished() {
        if (pinView == null) {
            return;
        }
        pinView.setLocked(!ProfileProvider.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isLifted()) {
            pinView.lower(() -> resetPinView());
        }
    }

    /**
     * Marks crews as loaded and asks the map to refresh them.
     */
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

    /**
     * Starts the crew refresh for an authorized client with crews enabled, at most once while
     * crewListSubscription is set. The chain waits for observeCrews to finish, ignoring its value
     * and retrying on errors. After that, every value of the refresh signal marks crews as loaded
     * and refreshes the menu and the pin.
     */
    private void subscribeCrewList() {
        if (!ProfileProvider.getInstance().isAuthorized()) {
            return;
        }

        CrewsProvider crewsProvider = CrewsProvider.getInstance();
        if (!crewsProvider.isEnabled()) {
            return;
        }

        if (crewListSubscription == null) {
            Flowable flowable = crewsProvider.observeCrews().ignoreElement()
                    .retryWhen(upstream -> applyErrorAndTimeoutAction(this, (Flowable) upstream))
                    .subscribeOn(Schedulers.io())
                    .andThen(crewsProvider.getRefreshSignal())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            DataStore dataStore = DataStore.getInstance();
            crewListSubscription = flowable.subscribe(
                    list -> {
                        markCrewListLoaded((List) list);
                        onCrewListLoaded((List) list);
                    },
                    throwable -> dataStore.logError((Throwable) throwable)
            );
            this.disposables.add(crewListSubscription);
        }
    }

    public static void onPreliminaryInfoLoadedAction(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static Publisher applyPreliminaryRetryAction(MainActivity activity, Flowable upstream) {
        return activity.retryAfterError(upstream);
    }

    /**
     * Both actions clear the stored funds request. Filling funds also opens FundsFillingActivity.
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
     * Lifts the pin when it is down. onDepartureSelectionStarted posts this 500 ms after departure
     * selection starts.
     */
    private void hidePinIfNeeded() {
        if (pinView != null) {
            if (!pinView.isLifted()) {
                pinView.lift(false);
            }
        }
    }

    /**
     * true resets to departure picking. It then either shows the payment buttons, when Google Pay
     * is usable, or enables main mode, stops editing, updates payment and asks for crew selection;
     * map interaction is turned on. false dismisses the crew dialog and collapses the menu.
     */
    private void setMainMode(final boolean value) {
        if (value) {
            resetAddressSelection();

            if (isGooglePayAvailable()) {
                showPaymentButtons();

                if (mainMenu != null) {
                    mainMenu.setCollapsed(false);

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
            if (selectCrewDialog != null) {
                selectCrewDialog.dismiss();
            }
            if (mainMenu != null)
                mainMenu.setCollapsed(true);
        }
    }

    /**
     * Packs the three combined values for onLoadedDataReceived. The key strings must match the
     * ones read there.
     */
    private static HashMap packLoadedData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        HashMap map = new HashMap<>();
        map.put("customization", customization);
        map.put("taxiCompanyTimestamped", timestamped);
        map.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return map;
    }

    /**
     * Logs main_screen_mode with the mode "fast" or "full", as NewsRouter reports.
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

    public static void onVtmChangedAction(MainActivity activity, VtmInfo newVtmInfo) {
        activity.onVtmInfoChanged(newVtmInfo);
    }

    /**
     * Open works only for an order that is not completed. Cancel clears the current order, marks
     * the dialog gone and shows the main screen.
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

    /**
     * Promo code step: activates the code and turns the Single into an Observable for the timer
     * chain in checkPromoCodes.
     */
    private static ObservableSource requestCityStream(PromoCodeProvider searchProvider, String name, Long vtmId) {
        return searchProvider.activateCode(name).toObservable();
    }

    /**
     * Step of loadRoutes: reloads GeoProvider after the crew groups load, keeping only completion.
     */
    private static CompletableSource loadCrewsForType(GeoProvider geo, List crews) {
        return geo.reload(true).ignoreElements();
    }

    private void onLoadedDataReceived(HashMap map) {
        onCustomizationLoaded((Customization) map.get("customization"),
                (TaxiCompanyTimestamped) map.get("taxiCompanyTimestamped"),
                (Boolean) map.get("serverTimeCheckSucceed"));
    }

    /**
     * onNewIntent calls this while bonuses pay. It loads the crew groups, then reloads geo data,
     * and on completion redraws the crew groups and the company info on the main thread.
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
                        throwable -> dataStore.logError(throwable)
                );

        this.disposables.add(disposable);
    }

    /**
     * Posts runDelayedCheck 500 ms ahead. Callers remove a pending run first, so rapid calls end
     * in one check.
     */
    private void scheduleDelayedCheck() {
        stateCheckHandler = new Handler();
        stateCheckRunnable = () -> runDelayedCheck();
        stateCheckHandler.postDelayed(stateCheckRunnable, 500L);
    }

    /**
     * retryWhen handler of subscribeCrewList.
     */
    public static Publisher applyErrorAndTimeoutAction(MainActivity activity, Flowable upstream) {
        return activity.applyErrorAndTimeout(upstream);
    }

    public static MaybeSource requestRouteStopsAction(RouteTransportManager routes, Integer value) {
        return loadTransportAfterCount(routes, value);
    }

    /**
     * Adds the height of the menu's additional group to the crew type view height, passing 0 as
     * the third value to combineHeights.
     */
    private int getBottomPanelsHeight() {
        return ViewHeightUtils.combineHeights(ViewHeightUtils.getViewHeight(mainMenu.getTabsAndButtonView()
                .getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0);
    }

    /**
     * Clears the settings' code and then sets it to the code just applied. The snackbar then
     * offers the payment options, and the response kind is logged.
     */
    private void onPromoCodeApplied(PromoSettings profile, String code, CodeResponse response) {
        profile.clearPromoCode();
        profile.setPromoCode(code);
        showCodeAppliedSnackbar();
        logPromoKind(response.getKind());
    }

    /**
     * After loadRoutes completes, redraws the crew types and the company info.
     */
    private void refreshAfterAuth() {
        updateCrewGroups();
        updateCompanyInfo();
    }

    private static void reportError(Throwable throwable) {
        DataStore.getInstance().logError(throwable);
    }

    /**
     * Removes the current map view from its parent so initMapView can add a new one in
     * onNewIntent.
     */
    private void detachMapView() {
        View view = mapView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void disposeAddressSubscription() {
        if (addressSubscription != null) {
            addressSubscription.dispose();
            addressSubscription = null;
        }
    }

    public static MaybeSource requestCrewsObservableAction(MainActivity activity, List list) {
        return activity.requestCrewsObservable(list);
    }

    public static void onCrewsLoadErrorAction(MainActivity activity, Throwable exception) {
        activity.handleCrewLoadError(exception);
    }

    /**
     * Listener for one-shot location requests from the location button and onMyLocationClicked;
     * each result goes to onLocationFound.
     */
    private LocationActivity.LocationListener createLocationListener() {
        return location -> onLocationFound(location);
    }

    /**
     * The menu's own callback runs first, and then the map padding follows the height of the
     * menu's child views.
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
     * Location permissions go to onLocationPermissionResult. Storage permissions are handled only
     * below API 33 (TIRAMISU), where READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE still apply.
     * Any other permission is ignored.
     */
    protected void onPermissionResult(Permission permission) {
        if (!permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(permission);
            }
        } else {
            onLocationPermissionResult(permission);
            // Ask for the current location once, after the first location grant
            if (permission.granted && !locationPermissionHandled && !LocationProvider.getInstance().isLocationKnown()) {
                locationPermissionHandled = true;
                showLocationPrompt();
            }
        }
    }

    /**
     * Handles menu height updates. A positive margin becomes the map's bottom padding, and the
     * bottom container's margin is that value plus small_margin; for example, 300 + 8 gives 308
     * px. A margin of 0 or less changes nothing.
     */
    private void setBottomMargin(Integer margin) {
        if (mapView != null && margin > 0) {
            mapView.setBottomPadding(margin);

            int dimension = (int) getResources().getDimension(R.dimen.small_margin);
            setContainerBottomMargin(margin + dimension);
        }
    }

    /**
     * Runs only without a known location and with location permission.
     * updateDepartureFromLocation(null) can use only a confirmed departure. With Play services
     * available the menu stops waiting for location; without them, continuous updates start
     * through the map listener.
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

    /**
     * Combiner of subscribeMainScreenData.
     */
    public static HashMap packLoadedDataAction(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        return packLoadedData(customization, timestamped, serverTimeCheckSucceed);
    }

    public static MaybeSource buildPaymentOptionsAction(Boolean isFirstUpdate) {
        return buildPaymentOptions(isFirstUpdate);
    }

    /**
     * Listener for continuous updates: each fix moves the map's location dot and goes on to
     * onLocationUpdated.
     */
    private LocationActivity.LocationListener createMapLocationListener() {
        return location -> handleLocationUpdate(location);
    }

    /**
     * Posted DELAY_ON_LOCATION after centerOnLocation. It turns auto-centering back on, restarts
     * crew selection and refreshes the location button.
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
                mainMenu.setCostReady(true);
                mainMenu.updateCostView();
                showMenuDetails();

                // The 60 s periodic subscription starts only when none is running. onResume starts
                // its own with interval 0.
                if (cityInfoSubscription == null) {
                    subscribePreliminaryCost(60L);
                }
                // The cost shows on the pin only when NewsRouter asks for it.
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

    /**
     * Runs 1.5 s after the route positions settle. The route is rebuilt only in route mode and
     * while the menu is collapsed.
     */
    private void onRoutePositionsChanged(MapGeoPosition[] positions) {
        if (isRouteMode()) {
            if (mainMenu != null && !mainMenu.isExpanded()) {
                rebuildRoute();
            }
        }
    }

    // --- Стоимость и бонусы ---
    private void subscribeCostUpdates() {
        // Shows the cost as loading while PreliminaryCostProvider is not ready. onStart starts
        // this when hasMissingPermissions returns true.
        disposables.add(observeCostUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        update -> onCostUpdate(this, update),
                        DataStore.getInstance()::logError));
    }

    /**
     * Keeps only the latest bonus state and waits for 500 ms without changes before updating the
     * bonus icon and panel.
     */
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
        activity.onPreliminaryInfoLoaded(info);
    }

    public static void dispatchCrewTypes(MainActivity activity, List list) {
        activity.onCrewTypesLoaded(list);
    }

    /**
     * The base count, plus AppState's extra count while bonuses pay for the order. For example,
     * base 2 and extra 3 give 5 with bonuses and 2 without.
     */
    private int calculateBonusCount() {
        return NewsRouter.getInstance().getBaseCount() + (isBonusCountIncluded()
                ? AppState.getInstance().getExtraCount() : 0);
    }

    /**
     * Centers on a fix the user asked for. Auto-centering stops, the crew type, Google Pay and
     * order stream subscriptions are disposed, and the location is marked as manual. The pin,
     * route and selected address are reset, the cache is cleared and the map moves there.
     * DELAY_ON_LOCATION later, enableAutoCenter turns centering back on.
     */
    private void centerOnLocation(Location location) {
        autoCenterMap = false;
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
            mapView.setNeedToAnimateAfterGeocoding(false);
            // The map becomes visible DELAY_SHOW_MAP after the move starts.
            scheduleMapShow();
            mapView.moveTo(position);
        }
        setFollowingLocation(true);
        new Handler().postDelayed(this::enableAutoCenter, DELAY_ON_LOCATION);
    }

    /**
     * Logs a cost load error and takes the cost view out of its loading states.
     */
    private void handleLoadError(Throwable error) {
        DataStore.getInstance().logError(error);
        if (mainMenu != null) {
            mainMenu.setCostLoading(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostView();
        }
    }

    /**
     * Runs DELAY_SHOW_MAP after scheduleMapShow.
     */
    private void showMap() {
        if (mapView != null) mapView.setMapVisible(true);
    }

    /**
     * One preliminary info load. The result goes to onPreliminaryInfoLoaded and errors go to
     * handleLoadError.
     */
    private void loadPreliminaryCost() {
        disposables.add(NewsRouter.getInstance().loadPreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> dispatchPreliminaryCost(this, info),
                        error -> dispatchPreliminaryError(this, error)));
    }

    /**
     * Every crew type pair goes to onCrewTypeSwitched on the main thread.
     */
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
     * Returns an empty OrderPreliminaryInfo when cost calculation is off or NewsRouter needs no
     * preliminary info; otherwise the real info is loaded.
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

    /**
     * Acts only while LocationProvider waits for a fix. The menu learns that location is available
     * and, when the network is reachable, the map is shown and centered there. locationRequested
     * is cleared in every case.
     */
    private void onLocationUpdated(Location location) {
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

    /**
     * Opens the bonus section from the main screen button with animation, and logs
     * on_open_bonus_main.
     */
    private void openBonusScreen(View anchorView) {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.BONUS_SELECT);
            mainMenu.setNeedToUseAnimation(true);
            mainMenu.setOpenedFromMainScreenButton(true);
            mainMenu.refresh();

            Bundle params = new Bundle();
            StateHolder.getInstance().logEvent("on_open_bonus_main", params);
            StateHolder.getInstance().flush();
        }
    }

    /**
     * Observes preliminary info every interval (0 from onResume, 60 from onPreliminaryInfoLoaded),
     * retrying through retryAfterError and keeping only the latest value. Each value goes to
     * onPreliminaryInfoLoaded.
     */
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
        // combineLatest emits once customization, company and the setting have each emitted, and
        // again whenever any of them changes.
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
        return activity.retryAfterError(flowable);
    }

    /**
     * Возвращает индекс точки маршрута, соответствующей маркеру.
     */
    private int getRoutePointIndex(MapItem info) {
        int index = 0;
        if (info != null) {
            Integer type = info.getId();
            if (type != null) {
                NewsRouter router = NewsRouter.getInstance();
                // Id -101 with 2 or more destinations points at the last destination; for example,
                // 3 destinations give index 2. Fewer destinations give 0.
                if (type.intValue() == -101) {
                    int destinationAddressesCount = router.getUncreatedOrder().getDestinationAddressesCount();
                    if (destinationAddressesCount >= 2) {
                        index = destinationAddressesCount - 1;
                    }
                } else if (type.intValue() == -103) {
                    // Id -103 looks for the marker among the intermediate addresses, positions 1
                    // to size - 2, and returns the position minus one; for example, a match at
                    // position 2 gives 1. No match, or 2 addresses or fewer, gives 0.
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

    /**
     * Orders history listener. It shows bus or nothing selected, collapses a pin that is not
     * created, moves the map to the departure city 500 ms later and clears the tile cache.
     */
    private void updateDisplayingType() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(CrewTypesProvider.getInstance().isBusSelected()
                    ? DisplayingType.BUS_SELECTED : DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        if (pinView != null && !pinView.getCreated()) pinView.setExpanded(false);
        scheduleRouteRefresh(500L);
        subscribeCacheableTiles();
    }

    /**
     * Shared retry handler: errors that shouldRetryAfter accepts come back 3000 ms later and
     * trigger a resubscription. A not-authorized error is refused and goes to onNotAuthorized.
     */
    private Publisher retryAfterError(Flowable<Throwable> errors) {
        return errors.filter(error -> isRetryableError(this, error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Turning bonuses on sets useBonus. Turning them off also clears the checked state. Both paths
     * recalculate the cost through onBonusEnabled or onBonusDisabled.
     */
    private void applyBonusUsage(PaymentManager paymentManager, boolean useBonus) {
        if (useBonus) {
            paymentManager.setUseBonus(true);
            onBonusEnabled();
        } else {
            paymentManager.setBonusChecked(false);
            paymentManager.setUseBonus(false);
            onBonusDisabled();
        }
    }

    // --- Параметры заказа ---
    private void applyOrderInfo(OrderParams orderParams) {
        // Skipped when the params are null or already handled.
        if (orderParams == null || orderParams.isHandled()) return;

        String token = Session.getInstance().getToken();
        // Params saved under a different session token are dropped.
        if (token != null && !token.equals(orderParams.getToken())) {
            NewsRouter.getInstance().clearOrderParams();
            return;
        }

        UncreatedOrder pendingOrder = NewsRouter.getInstance().getUncreatedOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (orderParams.getAddresses() != null && !orderParams.getAddresses().isEmpty()) {
            pendingOrder.setAddresses(orderParams.getAddresses());
        }
        if (orderParams.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypesProvider.getInstance().findCrewType(orderParams.getCrewTypeId());
            if (crewType != null) CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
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
        if (orderParams.getCrewOptions() != null && !orderParams.getCrewOptions().isEmpty()
                && orderParams.getCrewTypeId() != 0) {
            CrewType crewType = CrewTypesProvider.getInstance().findCrewType(orderParams.getCrewTypeId());
            CrewTypeStorage.getInstance().saveOptions(crewType, orderParams.getCrewOptions());
        }
        if (orderParams.getDepartureTime() != null) {
            pendingOrder.setDepartureTime(orderParams.getDepartureTime());
        }
        // Bonus use is always copied. After that, cash wins over cashless, and a card is used only
        // with a non-empty card id.
        paymentOptions.setUseBonus(orderParams.useBonus());

        if (orderParams.useCash()) {
            paymentOptions.setUseCash();
        } else if (orderParams.useCashless()) {
            paymentOptions.setUseCashless();
        } else if (orderParams.useCard() && orderParams.getCardId() != null && !orderParams.getCardId().isEmpty()) {
            paymentOptions.setUseCard(orderParams.getCardId());
        }
        NewsRouter.getInstance().clearOrderParams();
    }

    // --- Экипажи ---
    private void checkCrewSelection() {
        // Each guard returns early: crews on the map are off, there are no crews outside bus
        // selection, or the app is busy.
        if (!FeatureProvider.getInstance().isCrewsOnMapEnabled()) return;
        if (!CrewsProvider.getInstance().hasCrews() && !CrewTypesProvider.getInstance().isBusSelected()) return;
        if (AppState.getInstance().isBusy()) return;

        String token = Session.getInstance().getToken();
        // The news icon shows when Converter counts more than 0 for the session token.
        setTaxiNewsVisibility((int) Converter.getInstance().countFor(token));
        // The main screen refreshes the crew list; any other screen observes the crew types.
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

    /**
     * geocodeRunnable. The menu state comes back, touches reach the map again, and the next drag
     * may hide the menu again.
     */
    private void resetDisplayAfterDelay() {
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

    /**
     * Открывает окно выбора экипажа либо сразу переходит к оплате.
     */
    private void requestCrewSelection() {
        isOrderCancelled();
        NewsRouter newsRouter = NewsRouter.getInstance();

        // On the main screen with the order ready, Google Pay starts at once. Otherwise the crew
        // selection screen opens with the map paused and the menu collapsed, and the displaying
        // type resets 1 s later.
        if (isMainScreenCrewsShown() && newsRouter.isReadyToOrder()) {
            startGooglePay();
        } else {
            if (selectCrewDialog != null) selectCrewDialog.dismiss();
            if (mapView != null) mapView.setPaused(true);
            if (mainMenu != null) mainMenu.collapse();
            NewsRouter.getInstance().prepareOrder();
            logCreateOrderClick();

            SelectCrewActivity.start(this, this::showMenu, this::onMenuDismissed);
            scheduleResetDisplayingType();
        }
    }

    /**
     * Uses mainMenu directly, so initMainMenu must run first in onCreate.
     */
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

    private void handleCostLoadError(Throwable error) {
        DataStore.getInstance().logError(error);
        if (mainMenu != null) {
            mainMenu.setCostLoading(false);
            mainMenu.setIndeterminateCostState(false);
            mainMenu.updateCostView();
        }
    }

    /**
     * One crew type observation at a time, and none while auto-centering is off after a manual
     * location.
     */
    private void subscribeCrewTypes() {
        if (crewTypesSubscription != null || !autoCenterMap) return;

        crewTypesSubscription = CrewsProvider.getInstance().observeCrewTypes()
                .retryWhen(flowable -> retryCrewTypes(this, flowable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> dispatchCrewTypes(this, crewTypes), DataStore.getInstance()::logError);
        disposables.add(crewTypesSubscription);
    }

    /**
     * Stores the current order id as text when it is positive.
     */
    private void saveCurrentOrderId() {
        CreatedOrder order = NewsRouter.getInstance().getCurrentOrder();
        if (order != null && order.getOrderId() > 0L) {
            NewsRouter.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
        }
    }

    /**
     * Route position changes reach onRoutePositionsChanged after 1500 ms without further changes.
     */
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
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        routeLoadingTitle.setVisibility(View.GONE);
        routeLoadingSubtitle.setVisibility(View.GONE);
    }

    /**
     * The menu button bound in initActivityState.
     */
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

    /**
     * A prior order loads the time zone; otherwise the provider's current zone is wrapped.
     */
    private Maybe getTimeZoneSource() {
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

    /**
     * Must run in onCreate before any pause or touch, because onPause uses geocodeHandler without
     * a null check.
     */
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

    /**
     * Shows the invoice progress and creates the invoice. Success shows the success dialog;
     * failure hides the progress and shows the load error.
     */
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

    /**
     * Success handler of loadPreliminaryCost and calculatePreliminaryCost.
     */
    public static void dispatchPreliminaryCost(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    /**
     * Sets the bonus icon and the superscript title. From API 28 the title's first baseline sits
     * at its top.
     */
    private void initBonusButton() {
        bonusesButton = findViewById(R.id.bonuses_button);

        ImageView iconView = bonusesButton.findViewById(R.id.bonus_icon);
        iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));

        TextView supView = bonusesButton.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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

    /**
     * Special transport settings when special transport is available, otherwise an empty map.
     */
    private Single getActiveSettings() {
        return SpecialTransportProvider.getInstance().isAvailable() ? SpecialTransportProvider.getInstance().loadSettings() : Single.just(new HashMap<>());
    }

    /**
     * Forwards a touch to the map container.
     */
    private void dispatchMapTouch(MotionEvent ev) {
        mainContainer.dispatchTouchEvent(ev);
    }

    /**
     * Disposes the crew type and Google Pay subscriptions. Clearing the fields lets
     * subscribeCrewTypes start again.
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
     * New crew types restart the crew type observation, and the next crew list will refresh the
     * menu crews.
     */
    private void onCrewTypesLoaded(List types) {
        disposeSubscriptions();
        subscribeCrewTypes();
        crewListPending = true;
    }

    /**
     * NoMailException gets the no-mail dialog and any other error the generic request error. Both
     * paths hide the overlay and log the error.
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
     * Request 422 delivers a URI. NewsRouter handles it on io, and the menu and header refresh
     * afterwards.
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
     * Activates the stored referral link for a signed-in client who has no referral code and is
     * allowed one. The client must not have used a code from other users and must have no code of
     * their own to share. The link must be valid, with public sharing allowed.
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

    public static void onIgnoredError(Throwable error) {
        logError(error);
    }

    /**
     * onCreate calls setupListeners after this, and that replaces this click listener with
     * finishAddressSelection.
     */
    private void setupReferralButton() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(v -> onMenuButtonClick(v));
    }

    private static boolean handleActivityError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Only the kinds "referral" and "promo" mark the code as applied and show the snackbar.
     */
    private void onReferralCodeResponse(CodeResponse codeResponse) {
        if (codeResponse != null && (codeResponse.getKind().equals("referral") || codeResponse.getKind().equals("promo"))) {
            AppPreferences.getInstance().markPromoCodeApplied();
            showCodeAppliedSnackbar();
            logPromoKind(codeResponse.getKind());
        }
    }

    /**
     * The pending id is consumed when it loads; while ordering is unavailable (on a cold start the
     * crew types are not loaded yet) or special transport is busy, it waits for the next crew types.
     */
    private void loadLastHistoryAddress() {
        long addressId = SavedAddressesProvider.getInstance().getPendingAddressId();
        // connected is 1 when ordering is available and special transport is not busy.
        int connected = NewsRouter.getInstance().isOrderingAvailable() && !SpecialTransportProvider.getInstance().isBusy() ? 1 : 0;
        if (addressId > 0 && connected != 0) {
            SavedAddressesProvider.getInstance().resetPendingAddressId();
            Single<HistoryAddress> requestObservable = SavedAddressesProvider.getInstance()
                    .loadAddress(addressId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());

            Disposable subscription = requestObservable
                    .subscribe(address -> {
                        SavedAddressesProvider.getInstance().setPendingAddress(address);
                        callOnHistoryAddressSelected(this, address);
                        onSavedAddressSelectionStarted();
                    }, DataStore.getInstance()::logError);

            disposables.add(subscription);
        }
    }

    /**
     * Arrival picking with pin point 1. enterArrivalSelectionMode uses point 2 when more
     * destinations follow.
     */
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

    /**
     * Ends the order stream held in crewsSubscription.
     */
    private void disposePinSubscription() {
        if (crewsSubscription != null) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }
    }

    /**
     * With route positions the whole route is shown; otherwise the map selects the given address
     * type.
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
     * Creates the map fragment. A null factory result leaves mapView null, and most later map
     * calls then skip through their null checks.
     */
    private void initMapView() {
        mapView = new MapViewFactory().create(this, this);
        if (mapView == null) {
            return;
        }

        // With a last known location, it is the starting position only if neither
        // coordinate is exactly 0.
        if (hasLastLocation()) {
            Location loc = LocationProvider.getInstance().getLastLocation();
            if (loc != null && loc.getLongitude() != 0 && loc.getLatitude() != 0) {
                mapView.setMapInitialPosition(new MapGeoPosition(loc.getLatitude(), loc.getLongitude()));
            }
        }

        FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);
        // Old map views are removed before the new one is added.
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

    /**
     * First step of requestDepartureGeocoding: the map moves without animation, with the departure
     * picked by moving.
     */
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

    /**
     * Shown for an authorized client only.
     */
    private void updateBonusBlockVisibility() {
        if (bonusesButton != null) {
            bonusesButton.setVisibility(AppPreferences.getInstance().isClientAuthorized() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the bonus panel, or hides it when no bonuses are available. When the client's
     * remaining bonus covers the bonus value, the switch is locked and grey; otherwise it is
     * enabled, checked from the payment options and wired to applyBonusUsage. The balance text
     * shows only when the client may view the balance.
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

        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0;
        TextView bonusesTitleLabel = bonusesButton.findViewById(R.id.bonuses_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitleLabel.setFirstBaselineToTopHeight(0);
        }
        bonusesClickable.setOnClickListener(v -> openBonusScreen(v));

        PaymentManager config = PaymentManager.getInstance();

        // For example, with useBonusLeft on and a bonus value of 300, a remaining bonus of 500
        // locks the switch, while 200 leaves it usable.
        if (clientInfo != null && clientInfo.useBonusLeft() && clientInfo.getBonusLeft() >= clientInfo.getBonusValue()) {
            useBonusCheckBox.setEnabled(false);
            useBonusCheckBox.setClickable(false);
            useBonusClickableView.setEnabled(false);
            useBonusClickableView.setClickable(false);

            updateBonusIcon(false);

            // The listener is removed before the locked state is shown, so no change fires
            // applyBonusUsage.
            useBonusCheckBox.setOnCheckedChangeListener(null);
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

            // setChecked runs before the listener is set, so restoring the state does not call
            // applyBonusUsage.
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
        // The debounce lets several quick TRUE values end in one calculation.
        Disposable subscription = settingsStore.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onDebouncedUpdate(this, (Boolean) value));

        disposables.add(subscription);
    }

    /**
     * Binds the map container that touches are forwarded to and makes this activity the touch
     * layer's listener. Long presses follow MapSettings.
     */
    private void initMapListeners() {
        mainContainer = findViewById(R.id.main_activity_map_view_container);
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean longPressable = MapSettings.getInstance().isLongPressEnabled();
        mapTouchableLayer.setLongPressable(longPressable);
    }

    /**
     * Refresh signal handler. It refreshes the menu crews once after new crew types, then the map
     * and the pin.
     */
    private void onCrewListLoaded(List crews) {
        if (mainMenu != null && crewListPending) {
            crewListPending = false;
            mainMenu.refreshCrews();
        }
        refreshPinAndEnable();
    }

    /**
     * Second step of requestDepartureGeocoding, 300 ms after the first. It moves the map again and
     * ends the menu's departure loading.
     */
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
     * Uses the current city's circle center as the departure. This happens only with a valid
     * circle, and only after onMapReady or on the DOUBLE_GIS_VECTOR map. The method marks the
     * circle as shown and stops following the user before geocoding.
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

    /**
     * Enabled gives the accent icon and the info text color; disabled uses the history header
     * color for both.
     */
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
     * Hidden for unauthorized clients. Otherwise the method counts the special, bus and usual
     * buttons and shows the switch only with 2 or more. For example, special and usual give 2 and
     * the switch appears, while a single kind hides it.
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
     * Registers a one-shot global layout listener on each onStart. On the first layout the
     * listener removes itself, marks isResumed, posts backRunnable to the main looper and gives
     * the screen height to the menu.
     */
    private void setupLayoutListener() {
        final View mainContainer = findViewById(android.R.id.content);
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = mainContainer.getHeight();
                isResumed = true;

                if (backRunnable != null) {
                    new Handler(Looper.getMainLooper()).post(backRunnable);
                    backRunnable = null;
                }

                if (mainMenu != null) {
                    mainMenu.setScreenHeight(screenHeight);
                }
            }
        });
    }

    /**
     * The menu measures itself on its next layout and reports to this activity as its listener.
     */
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

    /**
     * ConstraintSet side 7 is END and 6 is START. When locked, the clickable area's end joins the
     * panel's end with no margin; otherwise it joins the barrier's start with smallest_margin.
     */
    private void updateBonusesConstraints(boolean force) {
        ConstraintSet set = new ConstraintSet();
        set.clone(bonusesButton);
        set.connect(
                R.id.bonuses_clickable,
                7,
                force ? R.id.bonuses_button : R.id.barrier,
                force ? 7 : 6,
                force ? 0 : (int)getResources().getDimension(R.dimen.smallest_margin)
        );
        set.applyTo(bonusesButton);
        bonusesButton.requestLayout();
    }

    /**
     * Bus selection: departure picking with pin point 0, and the pin hidden.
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
     * Writes the crew count when it should show. Without a crew list the count is "0". When the
     * only crew type is hidden, only crews of the selected type are counted; otherwise all crews.
     * The padding uses the full list size: smallest_margin below 10, micro_margin from 10.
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

    /**
     * The crew count shows when NewsRouter enables it and the order creation screen is not shown.
     */
    private boolean shouldShowCrewCount() {
        return NewsRouter.getInstance().isCrewCountEnabled() && !isOrderScreenShown();
    }

    /**
     * Pin point 0, and a tap on the pin starts departure editing.
     */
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
     * Lowers the lifted pin once per return to the screen. This needs pin hints on, an active main
     * or pre-screen and a departure with coordinates, and the pin bounces afterwards.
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
     * Animated move to a position with coordinates; a null position, or one without coordinates,
     * is ignored.
     */
    private void onMapPositionSelected(MapGeoPosition position) {
        if (mapView == null || position == null || !position.withCoordinates()) {
            return;
        }

        mapView.moveTo(position, true);
    }

    /**
     * Side 4 is ConstraintSet.BOTTOM. The margin applies only while the crew count shows.
     */
    private void setCrewsButtonMargin(int bottom) {
        if (shouldShowCrewCount()) {
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setMargin(R.id.show_available_crews_button, 4, bottom);
            set.applyTo(rootLayout);
        }
    }

    /**
     * Sets the bottom container's bottom margin and lays the container out again.
     */
    private void setContainerBottomMargin(int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        if (params != null) {
            params.bottomMargin = bottom;
            bottomContainer.setLayoutParams(params);
            bottomContainer.requestLayout();
        }
    }

    /**
     * Google Pay is used only when the payment method is Google Pay without bonuses, payment is
     * not locked, and both ordering and payment are available.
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
     * A null center changes nothing. canGeocode says whether the map may geocode its current
     * position, and a non-null location is also drawn as the user's dot.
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
     * True only when exactly one crew type exists and it is hidden.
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

    /**
     * Visible for order info, route info or pin mode. Otherwise the container is INVISIBLE while
     * pre-order is available, which keeps its space, and GONE when it is not.
     */
    private void updateBottomContainerVisibility() {
        if (bottomContainer != null) {
            boolean visible = isOrderInfoShown() || isRouteInfoShown() || NewsRouter.getInstance().isPinModeEnabled();
            bottomContainer.setVisibility(visible ? View.VISIBLE : isPreorderAvailable() ? View.INVISIBLE : View.GONE);
        }
    }

    public static MaybeSource toFlagObservable(Boolean flag) {
        return createFlagObservable(flag);
    }

    /**
     * false when the schedule is loaded and working, or when startup is done, the schedule works
     * now and ordering is on. Otherwise true when ordering is off or the location is unconfirmed.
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

    /**
     * Binds the views that the later onCreate steps use; setupPinView, initMapListeners and
     * setupReferralButton need them.
     */
    private void bindViews() {
        locationButton = findViewById(R.id.current_location_button_clickable);
        locationIcon = findViewById(R.id.current_location_button_image);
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
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        // Storage permissions are checked differently before and since API 33
        boolean writeStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        boolean readStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        boolean readStorageGrantedNew = sdk < 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == 0;
        // && binds tighter than ||, so needsSettingsCheck() gates only the location and legacy
        // storage flags. A missing READ_MEDIA_IMAGES on API 33 or later makes this return true
        // on its own.
        return needsSettingsCheck() && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted
                || !readStorageGranted) || !readStorageGrantedNew;
    }

    /**
     * Departure picking by moving the map, with pin point 0.
     */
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

    /**
     * Without an uncreated order the last position is geocoded as the departure. With one, only an
     * empty departure is filled, and only when location cannot be used and the address is not
     * locked.
     */
    private void updateDepartureFromPosition() {
        if (mapView == null) {
            return;
        }

        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        UncreatedOrder order = NewsRouter.getInstance().getUncreatedOrder();
        if (order == null) {
            requestDepartureGeocoding(position);
            return;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        if ((departure == null || departure.isEmptyAddress()) && (!hasLocationPermission() || !isLocationEnabled())
                && !AppearanceSettings.getInstance().isAddressLocked()) {
            requestDepartureGeocoding(position);
        }
    }

    /**
     * A simple user on a family account also needs the family bonus flag. Beyond that, bonuses
     * need the client's bonus flag, ordering on, no active bundle, no route mode and no stop type
     * selected.
     */
    private boolean hasBonusAvailable() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser()) {
            if (!clientInfo.isFamilyAccountUseBonus()) {
                return false;
            }
        }

        return clientInfo != null && clientInfo.useBonus()
                && AppSettings.getInstance().isOrderingAvailable()
                && !BundlesManager.getInstance().isBundleActive()
                && !RouteTransportManager.getInstance().isRouteMode()
                && !CrewTypesProvider.getInstance().isStopTypeSelected();
    }

    /**
     * True when bonuses are chosen or a positive bonus sum is set.
     */
    private boolean hasPaymentBonus() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0D);
    }

    private static MaybeSource loadStopsAfterList(RouteTransportManager routesManager, List list) {
        return routesManager.getStops().load().subscribeOn(Schedulers.io());
    }

    private void clearRefreshPending() {
        addressPending = false;
    }

    /**
     * Visible while a draft exists and can be confirmed, or while the order confirmation shows.
     */
    private boolean isOrderPanelVisible() {
        NewsRouter router = NewsRouter.getInstance();
        boolean isCreating = router.hasOrderDraft() && router.isOrderConfirmable();
        return isCreating || isOrderConfirmationShown();
    }

    /**
     * Bus selection wins. The pre-screen comes next, unless an offer or a bundle is active;
     * otherwise plain departure picking.
     */
    private void updateScreenState() {
        if (CrewTypesProvider.getInstance().isBusSelected()) {
            setBusSelectedMode();
        } else if (NewsRouter.getInstance().isPreScreenEnabled() && !OfferManager.getInstance().isOfferActive()
                && !BundlesManager.getInstance().isBundleActive()) {
            enterPreScreenMode();
        } else {
            resetDisplay();
        }
    }

    /**
     * Redraws crews if the map is ready, updates the crew count, enables the crews button and
     * makes the pin active.
     */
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
        activity.handleCrewLoadError(error);
    }

    private boolean isPreorderAvailable() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        // Every condition must hold: ordering on, crew count shown, departure time now, no bundle,
        // a selected type that is neither partner nor delivery, no known location and no scheduled order.
        return AppSettings.getInstance().isOrderingAvailable() && shouldShowCrewCount()
                && NewsRouter.getInstance().getUncreatedOrder() != null
                && NewsRouter.getInstance().getUncreatedOrder().isDepartureTimeNow()
                && !BundlesManager.getInstance().isBundleActive() && type != null && !type.isPartnerType()
                && !type.isDeliveryType() && !hasLastLocation() && !hasScheduledOrder();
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

    /**
     * Sets the bonus to the menu's computed maximum and applies it.
     */
    private void applyBonusMax() {
        if (mainMenu != null && PaymentManager.getInstance().getPaymentOptions() != null) {
            double bonusMax = mainMenu.getComputedBonusMaxValue();
            mainMenu.setBonusCurrent(bonusMax);
            mainMenu.updateBonus();
            mainMenu.applyBonusValue();
            mainMenu.refresh();
        }
    }

    /**
     * Any positive count shows the news icon; 0 or less hides it.
     */
    private void setTaxiNewsVisibility(int visibility) {
        if (visibility > 0) {
            bottomSheetView.setVisibility(View.VISIBLE);
        } else {
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws crews only between onResume and onPause.
     */
    private void refreshMapIfReady() {
        if (mapView != null && crewsLoaded) {
            mapView.redrawCrews();
            mapView.refresh();
        }
    }

    /**
     * Subscriber of subscribeMenuHeight.
     */
    public static void forwardBottomMargin(MainActivity activity, Integer value) {
        activity.setBottomMargin(value);
    }

    public static boolean forwardCountErrorFilter(MainActivity activity, Throwable error) {
        return filterCountError(activity, error);
    }

    public static void forwardFlagChange(MainActivity activity, Boolean flag) {
        onDebouncedUpdate(activity, flag);
    }

    private boolean canRefillByCard() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    /**
     * Success end of the route transport chain. It applies any saved route info, refreshes the
     * menu, hides the overlay and checks the data, and finishes loading before showing stops.
     */
    private void onOrdersLoaded(RouteTransportManager routesManager, List list) {
        applyRouteSuggestions();
        updateMainMenuState();
        hideLoadingViews();
        validateRouteTransport();
        routesManager.finishLoading();
        showStopsAndAddresses();
    }

    private void showMenuDetails() {
        mainMenu.showDetails();
    }

    /**
     * Sets the menu's bonus to 0 while useBonus is briefly on, then turns bonuses and the maximum
     * flag off and clears the sum.
     */
    private void resetBonusOptions() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && mainMenu != null) {
            options.setUseBonus(true);
            mainMenu.setBonusCurrent(0D);
            options.setUseBonus(false);
            options.setUseBonusMax(false);
            options.setBonusSum(0D);
            mainMenu.updateBonus();
            mainMenu.refresh();
        }
    }

    /**
     * Two timed steps. 300 ms after the call the map moves to the position, and 300 ms after that
     * onDeparturePositionChanged moves it again and ends the departure loading, 600 ms in all.
     */
    private void requestDepartureGeocoding(MapGeoPosition position) {
        if (mapView == null) {
            return;
        }

        mapView.setCanGeocodeFromCurrentPosition(true);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Disposable subscription = Completable.timer(300L, unit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
            moveMapToDeparture(position);
        }).delay(300L, unit).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            onDeparturePositionChanged(position);
        }, DataStore.getInstance()::logError);
        disposables.add(subscription);
    }

    /**
     * Shows the orders button while an order is being confirmed. The counter shows the bonus count
     * and hides at 0.
     */
    private void updateOrderPanel() {
        bottomPanel.setVisibility(isOrderPanelVisible() ? View.VISIBLE : View.GONE);
        setCounterText(calculateBonusCount(), counterText);
    }

    public static void forwardTimeZone(MainActivity activity, TaxophoneTimeZone timeZone) {
        activity.onTimeZoneChanged(timeZone);
    }

    public static void forwardLoadError(MainActivity activity, Throwable error) {
        activity.showLoadError(error);
    }

    /**
     * Cancels runDelayedCheck only when both fields are set, then nulls them.
     */
    private void cancelPendingCallback() {
        if (stateCheckHandler != null && stateCheckRunnable != null) {
            stateCheckHandler.removeCallbacks(stateCheckRunnable);
            stateCheckHandler = null;
            stateCheckRunnable = null;
        }
    }

    /**
     * Failure end of the route transport chain: the overlay hides, an error shows and the route
     * transport data is checked.
     */
    private void onRouteTransportLoadFailed(Throwable error) {
        updateMainMenuState();
        hideLoadingViews();
        showError(R.string.route_transport_load_error);
        validateRouteTransport();
        DataStore.getInstance().logError(error);
    }

    private void clearNeedsRefresh() {
        alertShown = false;
    }

    /**
     * Enters special transport mode. It clears the address selection, marks the bundle status as
     * shown, opens BundlesStatusActivity and puts the map into bundles mode.
     */
    private void showSpecialTransportOptions() {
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

    /**
     * With a confirmed departure the menu shows the pre-screen or nothing selected; otherwise
     * updateScreenState decides.
     */
    private void updateDisplayForAddress() {
        if (isDepartureConfirmed()) {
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

    /**
     * A stop type hides the pin. Outside bundles on the main screen, pin mode off hides a visible
     * pin, and pin mode on shows a hidden pin only when animated pins are on. In every other state
     * the pin is animated visible.
     */
    private void updatePinVisibility() {
        if (CrewTypesProvider.getInstance().isStopTypeSelected()) {
            if (pinView != null)
                pinView.setVisibility(View.GONE);
            return;
        }
        if (pinView == null) {
            return;
        }

        // The pin is set active when ordering is not available.
        pinView.setActive(!AppSettings.getInstance().isOrderingAvailable());

        boolean show = true;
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

    /**
     * Subscriber of subscribeMainScreenData.
     */
    public static void forwardCustomization(MainActivity activity, HashMap map) {
        activity.onLoadedDataReceived(map);
    }

    /**
     * Finds the city containing the departure among the cities of every VTM. The last match wins,
     * and with no match the city stays as it was.
     */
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

        for (VtmInfo vtm : VtmProvider.getInstance().getVtmList()) {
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
        return !TextUtils.isEmpty(ClientInfoProvider.getInstance().getClientId());
    }

    /**
     * A history address becomes the destination. When the menu exists it refreshes, and the pin
     * shows or hides by pin mode.
     */
    private void onHistoryAddressSelected(HistoryAddress address) {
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

    /**
     * Marker id -108: the stop is selected and the stops list opens. A marker of any other class
     * is logged.
     */
    private void onStopSelected(MapItem suggestion) {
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

    /**
     * A VTM change resets the city and order state and clears the route transport and city caches.
     * The menu remeasures and reloads for the new city, the crews button shows by the crew count,
     * and the screen state is redrawn.
     */
    private void onVtmInfoChanged(VtmInfo info) {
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

    /**
     * Shows the crew type hint when the selected type's id differs from lastCrewType, outside
     * route mode and bundles.
     */
    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RouteTransportManager.getInstance().isRouteMode()
                && !BundlesManager.getInstance().isBundleActive()) {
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

    /**
     * Second Google Pay step: creates the payment, with the device id passed as the token.
     */
    private static SingleSource startGpayPayment(String token, GpayTransaction transaction) {
        return PaymentManager.getInstance().createGpayPayment(token);
    }

    /**
     * pair.first is the previous type id and pair.second the new one. Switching from a bus type to
     * a non-bus type resets the bus route, the pin and the menu.
     */
    private void onCrewTypeSwitched(Pair pair) {
        if (pair != null && !RouteTransportManager.getInstance().isRouteMode()) {
            ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
            CrewType previousType = CrewTypesProvider.getInstance().findCrewType((Integer) pair.first);
            CrewType newType;
            // DEFAULT_CREW_TYPE_ID stands for the client's default crew type
            if ((Integer) pair.second == CrewTypesProvider.DEFAULT_CREW_TYPE_ID) {
                newType = CrewTypesProvider.getInstance().getDefaultCrewType(info);
            } else {
                newType = CrewTypesProvider.getInstance().findCrewType((Integer) pair.second);
            }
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
     * Positions the map for departure picking in pin mode. A confirmed departure wins over the
     * location, and a location used here is reported to LocationProvider. After 300 ms the pin may
     * lower, and after 300 ms more the map moves. In other menu states the pending saved address
     * is cleared.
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

    /**
     * With shortcuts on and no bundle the shortcuts are rebuilt; otherwise all dynamic shortcuts
     * are removed.
     */
    private void updateShortcutsIfEnabled() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (NewsRouter.getInstance().areShortcutsEnabled() && !BundlesManager.getInstance().isBundleActive()) {
            if (shortcutManager != null) {
                updateShortcuts();
            }
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    public static void forwardItems(MainActivity activity, List list) {
        activity.updateLoadedCount(list);
    }

    public static boolean forwardListErrorFilter(MainActivity activity, Throwable error) {
        return filterListError(activity, error);
    }

    /**
     * With the flag true, both cached values valid and work status Ok, initialization completes
     * unless AppStateManager already reports it. Flag true with invalid data returns without any
     * change. A false or null flag, or any other work status, shows the technical work overlay.
     */
    private void onCustomizationLoaded(Customization customization, TaxiCompanyTimestamped timestamped, Boolean flag) {
        boolean customizationValid = CacheableData.isCachedDataValid(customization);
        boolean companyValid = CacheableData.isCachedDataValid(timestamped);
        if (flag != null && flag) {
            if (!customizationValid || !companyValid) {
                return;
            }
            if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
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

    private void refreshPinView() {
        pinView.refresh();
    }

    private static SingleSource loadOrderData(DeviceInfo info) {
        return NewsRouter.getInstance().requestOrderData().subscribeOn(Schedulers.io());
    }

    /**
     * Ids of zero or below are ignored. selectCrewDialog is replaced before the crew lookup, so it
     * holds the new dialog even when getCrew returns null and nothing is shown.
     */
    private void showSelectCrewDialog(int crewId) {
        // Only a positive crew id builds a dialog.
        if (crewId > 0) {
            selectCrewDialog = new SelectCrewDialog();
            selectCrewDialog.setListener(this);

            CrewInfo crewInfo = CrewsProvider.getInstance().getCrew(crewId);
            if (crewInfo != null) {
                selectCrewDialog.setCrew(crewInfo);
                selectCrewDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * Nothing selected or the pre-screen picks the departure by moving the map; any other state
     * picks the arrival.
     */
    private void updateAddressTypeToSelect() {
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

    private boolean hasLastLocation() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    private void refreshPinVisibility() {
        ViewAnimations.fade(pinView, NewsRouter.getInstance().isAddressConfirmed(), null);
    }

    /**
     * Turns answer codes into exceptions that end the Google Pay chain. 135 stores the answer,
     * redraws the map and throws RouteChangedException, with the route info when present; without
     * data nothing is thrown. 140 and 122 show the funds dialog, with true and false as its first
     * argument, and 112 shows the rejected dialog, each before throwing. Any other code returns,
     * and continueOrderCreation checks the order id.
     */
    private void handleOrderCreatingResponse(OrderForCreatingResponse orderResponse)
            throws OrderForCreatingResponse.RejectedException, OrderForCreatingResponse.RouteChangedException,
            OrderForCreatingResponse.InsufficientFundsException {

        showProgress(false, null);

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

    /**
     * Ignores markers without an id (-1) and opens a dialog for the road event that has the
     * marker's id.
     */
    private void showRoadEventDialog(final RoadEventMapItem marker) {
        if (marker == null || marker.getRoadEventId() == -1L) {
            return;
        }
        List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getRoadEvents();
        if (!roadEvents.isEmpty()) {
            for (RoadEvent roadEvent : roadEvents) {
                if (roadEvent != null && roadEvent.getId() == marker.getRoadEventId()) {
                    final RoadEventDialog dialog = new RoadEventDialog();
                    dialog.setRoadEvent(roadEvent);
                    dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                }
            }
        }
    }

    /**
     * Sets nothing selected when the menu has no type and bonuses do not pay.
     */
    private void resetEmptyDisplayingType() {
        if (mainMenu != null && mainMenu.getDisplayingType() == null && !isBonusEnabled()) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    /**
     * Sends the stored referral code when the server holds none for the client.
     */
    private void ensureReferralCodeSaved() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null) {
            String storedCode = ReferralManager.getInstance().getStoredCode();
            String serverCode = clientInfo.getRefCodeFromUsers();
            if ((serverCode == null || serverCode.isEmpty()) && storedCode != null && !storedCode.isEmpty()) {
                ReferralManager.getInstance().sendStoredCode();
            }
        }
    }

    private boolean isDoubleGisVectorMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    /**
     * Shows the idle pin while the pin is enabled. Otherwise the pin hides, then fades by the
     * address confirmation.
     */
    private void updatePinState() {
        if (isPinEnabled()) {
            if (pinView != null)
                pinView.showIdle();
        } else {
            if (pinView != null)
                pinView.hide(false, () -> MainActivity.this.refreshPinVisibility());
        }
    }

    private static boolean isCrewsErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Returns the map to the main screen. The route is cleared, geocoding from the map stops and
     * crews show as markers. The pin, bottom container, crews button and address panel then follow
     * the address confirmation.
     */
    private void showMainScreen() {
        if (mapView != null) {
            NewsRouter.getInstance().resetRoute();
            mapView.clearRoute();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);

            clearRefreshPending();

            int checkpointCount = NewsRouter.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasFixedRoute = NewsRouter.getInstance().hasFixedRoute();
            boolean hasCostSaved = NewsRouter.getInstance().hasCalculatedCost();
            // The cost is indeterminate while a cost is saved and there is at least 1 address or a
            // fixed route.
            mainMenu.setIndeterminateCostState(hasCostSaved && (checkpointCount >= 1 || hasFixedRoute));
            mainMenu.updateCostView();
        }

        if (mainMenu != null && mainMenu.isWaitingForPin()) {
            if (pinView.isHidden()) {
                mainMenu.showInfo();
            } else {
                pinView.hide(true, () -> MainActivity.this.refreshMenuInfo());
            }
        }

        if (pinView != null) {
            // Without time in the pin, the pin takes point 4.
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

        if (NewsRouter.getInstance().isAddressConfirmed()) {
            ViewAnimations.fade(bottomContainer, true, () -> MainActivity.this.updateLocationPanel());
        } else {
            // With an unconfirmed address the container slides out by the panels' height and keeps
            // its space as INVISIBLE.
            ViewAnimations.slideOut(bottomContainer, calculateCrewTypeHeight());
            bottomContainer.setVisibility(View.INVISIBLE);
        }

        setCrewsButtonMargin(calculateCrewTypeHeight());
        updateCrews();
        Tracker.getInstance().setEnabled(false);

        if (shouldShowCrewCount() && !SessionState.getInstance().isRestricted()) {
            ViewAnimations.fade(addressPanel, true, null);
        }

        // With a known city, the map moves to the departure city 1 s later.
        if (cityInfo != null) {
            scheduleRouteRefresh(1000L);
        }
    }

    /**
     * Makes the city current, default and selected, and saves it.
     */
    private void storeCityInfo(CityInfo city) {
        if (city == null)
            return;

        CityProvider.getInstance().setCurrentCity(city);
        CityProvider.getInstance().setDefaultCity(city);
        CityProvider.getInstance().setCitySelected(true);
        CityProvider.getInstance().saveCity(city);
    }

    /**
     * Third Google Pay step: requests the order data on io.
     */
    public static SingleSource forwardLoadOrderData(DeviceInfo deviceInfo) {
        return loadOrderData(deviceInfo);
    }

    /**
     * doOnNext step of the order stream.
     */
    public static void forwardOnCrewsLoaded(MainActivity mainActivity, List list) {
        mainActivity.onCrewsLoaded(list);
    }

    /**
     * With route transport on, disables it and shows an error when the client may not use it, or
     * when neither attributes nor groups loaded.
     */
    private void validateRouteTransport() {
        if (AppSettings.getInstance().isRouteTransportEnabled()) {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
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

    /**
     * Pin reset 1750 ms after a pre-screen touch up: the geocoding state ends and the runnable
     * fields clear.
     */
    private void clearGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopAnimation();
        delayHandler = null;
        delayRunnable = null;
    }

    private Publisher applyGeocodeTimeout(Flowable upstream) {
        return upstream.filter(error -> forwardShouldRetryGeocode(MainActivity.this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Subscribes once to the route transport status, with a 500 ms debounce. When route transport
     * is off, the news icon hides instead.
     */
    private void subscribeToRouteTransport() {
        if (routeStatusSubscription != null) return;
        if (AppSettings.getInstance().isRouteTransportEnabled()) {
            Observable statuses = RouteTransportEvents.getInstance().observeStatus()
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Disposable subscription = statuses.subscribe(
                    status -> MainActivity.this.onRouteStatusChanged((Integer) status),
                    error -> DataStore.getInstance().logError((Throwable) error)
            );
            disposables.add(subscription);
            routeStatusSubscription = subscription;
        } else {
            bottomSheetView.setVisibility(View.GONE);
        }
    }

    public static void forwardUpdateShortcuts(MainActivity mainActivity,
                                             List addresses,
                                             ShortcutManager sm,
                                             List favorites) {
        mainActivity.updateShortcuts(addresses, sm, favorites);
    }

    public static boolean forwardIgnoreRouteError(MainActivity activity, Throwable error) {
        return ignoreRouteError(activity, error);
    }

    /**
     * Only the loaded status applies the data, the saved route info and a default route, hides the
     * overlay and shows the stops. The method then returns false, and true for any other status.
     */
    private boolean onRouteStatusChanged(int statusCode) {
        boolean isNotEnabled = true;

        RouteTransportManager routeTransport = RouteTransportManager.getInstance();
        if (statusCode == routeTransport.getLoadedStatus()) {
            isNotEnabled = false;

            subscribeCrewTypes();

            routeTransport.applyLoadedData();
            applyRouteSuggestions();

            if (routeTransport.getSelectedRoute() == null) {
                routeTransport.selectDefaultRoute();
            }

            hideLoadingViews();
            validateRouteTransport();
            refreshMainMenuState();
            showStopsAndAddresses();
        }

        return isNotEnabled;
    }

    /** Пустое действие. */
    private static void noOp() {}

    private void restorePinAfterRouteEdit() {
        if (pinView.isHidden()) {
            updateCrews();
            pinView.show(() -> MainActivity.this.clearGeocodeState());
        }
    }

    /**
     * Sends the order request on io, retrying through withOrderTimeout.
     */
    private SingleSource sendOrderRequest(OrderRequest request, OrderForCreatingResponse response) {
        return request.send()
                .retryWhen(upstream -> forwardRetryOrder(MainActivity.this, (Flowable) upstream))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Moves to the current city's valid circle center, else to the last known position; with
     * neither, the map stays.
     */
    private void moveToCurrentCity(boolean force) {
        CityInfo city = CityProvider.getInstance().getCurrentCity();
        if (city != null && city.getCityCircle() != null && city.getCityCircle().isValid()) {
            moveMapTo(new MapGeoPosition(city.getCityCircle().getLatitude(), city.getCityCircle().getLongitude()));
            return;
        }
        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        if (position != null) {
            moveMapTo(position);
        }
    }

    /**
     * Tints the counter's background drawable with the accent color.
     */
    private void updateRequirementsCountBackground() {
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (background != null) {
            background.setColor(ContextCompat.getColor(this, R.color.accent));
            counterText.setBackground(background);
            counterText.postInvalidate();
        }
    }

    /**
     * doOnSuccess step of startGooglePay. It declares the three exceptions
     * handleOrderCreatingResponse throws.
     */
    public static void forwardHandleOrderCreatingResponse(MainActivity mainActivity,
                                                         OrderForCreatingResponse response)
            throws OrderForCreatingResponse.RejectedException, OrderForCreatingResponse.RouteChangedException,
            OrderForCreatingResponse.InsufficientFundsException {
        mainActivity.handleOrderCreatingResponse(response);
    }

    public static Publisher forwardWithTimeout(MainActivity activity, Flowable upstream) {
        return activity.withOrderTimeout(upstream);
    }

    /**
     * With exactly one crew selected, clears the selection and its markers and marks orders for a
     * refresh.
     */
    private void clearCrewSession() {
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

    /**
     * Updates the addresses. For a non-empty departure, outside arrival-from-suggested, it detects
     * the departure's city and redraws the map, flagging a city change when the geo object ids
     * differ.
     */
    private void updateCityFromAddress(boolean isCalcRoute) {
        DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
        if (mainMenu != null) {
            displayingType = mainMenu.getDisplayingType();
        }

        NewsRouter.getInstance().updateAddresses();
        CityInfo cityInfoTemp = CityProvider.getInstance().getCurrentCity();

        AddressBeforeCreating address = NewsRouter.getInstance().getDepartureAddress();
        if (address != null && !address.isEmptyAddress() &&
                displayingType != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED) {

            final CityInfo city = LocationProvider.getInstance().findCity(address, true);
            if (city != null) {
                onCityDetected(city);
            }

            if (mapView != null) {
                final boolean isCityChanged = city != null && cityInfoTemp != null &&
                        city.getGeoObjectId() != cityInfoTemp.getGeoObjectId();
                mapView.setCityChanged(isCityChanged);
                mapView.clearRoute();
                mapView.refresh();
            }
        }
    }

    /**
     * Pre-screen, with departure picking and pin point 0.
     */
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

    public static SingleSource forwardStartGpayPayment(String token, GpayTransaction transaction) {
        return startGpayPayment(token, transaction);
    }

    /**
     * Ends the menu height subscription.
     */
    private void disposeOrderRequest() {
        if (heightSubscription != null) {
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

    /**
     * Before the first layout, the payment options open later through backRunnable; after it, the
     * payment section toggles.
     */
    private void togglePaymentOptions() {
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

    /**
     * Finds the address at the marker by coordinates rounded to 6 decimals and removes it. A
     * marker with either coordinate 0 is ignored.
     */
    private void removeAddressAtPosition(final MapItem coords) {
        if (coords == null || coords.getPosition() == null ||
                coords.getPosition().latitude == 0 || coords.getPosition().longitude == 0) {
            return;
        }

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
                    AddressBeforeCreating copy = new AddressBeforeCreating(stop);

                    copy.setLatitude(MathUtils.round(copy.getLatitude(), 6));
                    copy.setLongitude(MathUtils.round(copy.getLongitude(), 6));

                    if (target.longitude == copy.getLongitude() &&
                            target.latitude == copy.getLatitude()) {
                        // The index passed is one less than the list position; for example, a
                        // match at position 2 removes index 1.
                        NewsRouter.getInstance().removeAddress(i - 1);
                        return;
                    }
                }
            }
        }
    }

    public static boolean forwardIsOrderCancelError(MainActivity activity, Throwable error) {
        return isOrderCancelError(activity, error);
    }

    public static void forwardHandleCrewLoadError(MainActivity activity, Throwable error) {
        activity.handleCrewLoadError(error);
    }

    /**
     * Shows the crews only when pre-order is available. An enabled pin lifts 250 ms later.
     */
    private void onCrewsClicked(View view) {
        if (mainMenu == null)
            return;
        if (!isPreorderAvailable())
            return;

        mainMenu.showCrews();

        if (isPinEnabled()) {
            new Handler().postDelayed(() -> hidePinIfIdle(), 250L);
        }
    }

    /**
     * Runs 1750 ms after a cancelled touch. With a confirmed address or a pending selection, it
     * redraws the crews.
     */
    private void refreshIfPending() {
        if (NewsRouter.getInstance().isAddressConfirmed() || addressSelecting) {
            addressSelecting = false;
            updateCrews();
        }
    }

    /**
     * Marks a crew as selected, clears the pending and creating states, saves the order id and
     * opens crew selection. Its callbacks show the panel or close the section.
     */
    private void onCrewSelected(Boolean isAuthorized) {
        NewsRouter.getInstance().setCrewSelected(true);
        mainMenu.setPanelVisible(true);

        NewsRouter.getInstance().setOrderPending(false);
        if (selectCrewDialog != null) {
            selectCrewDialog.dismiss();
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

        SelectCrewActivity.start(
                this,
                () -> showPanelAfterCrewSelect(),
                () -> hidePanel());

        showProgress(false, null);
    }

    /**
     * Arrival picking with pin point 2.
     */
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

    public static void forwardUpdateCityFromAddress(MainActivity mainActivity, boolean isCalcRoute) {
        mainActivity.updateCityFromAddress(isCalcRoute);
    }

    /**
     * Subscriber of the order stream.
     */
    public static void forwardUpdateBottomVisibility(MainActivity activity, Map orders) {
        activity.updateBottomVisibility(orders);
    }

    /**
     * Resets the displaying type 1 s later and turns tracking off at once.
     */
    private void scheduleResetDisplayingType() {
        Disposable subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> MainActivity.this.clearDisplayingType(),
                        error -> DataStore.getInstance().logError(error));
        disposables.add(subscription);
        Tracker.getInstance().setEnabled(false);
    }

    /**
     * Without permission, geocoding from the current position is allowed and onMyLocationClicked
     * takes over. With permission, the location resets, the phone vibrates for 25 ms, the start
     * button turns off, the menu shows locating, a one-shot request starts and a visible pin
     * lifts.
     */
    private void onLocationButtonClicked(View view) {
        if (!hasLocationPermission()) {
            if (mapView != null) mapView.setCanGeocodeFromCurrentPosition(true); // the fix that the grant brings is geocoded
            onMyLocationClicked();
            return;
        }
        LocationProvider.getInstance().resetLocation();

        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        // The start button is disabled and the menu set to locating when the request is made,
        // before a cached fix answers it.
        setStartButtonEnabled(false);

        if (mainMenu != null) {
            mainMenu.setLocating(true);
        }

        requestLocation(createLocationListener(), true);

        if (pinView != null && !pinView.isHidden()) {
            pinView.lift(true);
        }
    }

    private void resetPinGeocodeAfterLoad() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopAnimation();
        delayHandler = null;
        delayRunnable = null;
    }

    /**
     * Stores the new route info statically for applyRouteSuggestions and refreshes the crew
     * switch.
     */
    private void onRouteInfoReceived(OrderForCreatingResponse.RouteChangedException orderException) {
        MainActivity.routeInfo = orderException.getData().getRouteInfo();
        crewTypesSwitch.refresh();
    }

    /**
     * Shows one attribute error dialog at a time, with the text between the first and last "^^^";
     * for example, "attr error ^^^Seat^^^" gives "Seat". Confirm opens the special transport
     * options, and the other button re-enables ordering.
     */
    private void showErrorDialog(String msg) {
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

    public static boolean forwardCheckAuthorized(MainActivity activity, Boolean flag) {
        return activity.checkAuthorized(flag);
    }

    public static SingleSource forwardLoadMapOrders(qf.OrdersProvider provider, Map crewTypes) {
        return loadMapOrders(provider, crewTypes);
    }

    public static Publisher forwardApplyLoadTimeout(MainActivity activity, Flowable upstream) {
        return activity.applyLoadTimeout(upstream);
    }

    /**
     * Binds the crews button disabled, and INVISIBLE unless pre-order is available, with its count
     * and tinted icon.
     */
    private void initCrewsButton() {
        addressPanel = findViewById(R.id.show_available_crews_button);
        addressPanel.setEnabled(false);
        addressPanel.setVisibility(!isPreorderAvailable() ? View.INVISIBLE : View.VISIBLE);

        arrivalTextView = (TextView) findViewById(R.id.crews_count);

        View clickableView = findViewById(R.id.crews_clickable);
        clickableView.setOnClickListener(v -> onCrewsClicked(v));

        Drawable crewIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ImageView crewIconView = (ImageView) findViewById(R.id.crews_img);
        crewIconView.setImageDrawable(crewIcon);
    }


    private void openCurrentOrders(View view) {
        NewsRouter.getInstance().onOpenCurrentOrders();
        CurrentOrdersActivity.start(MainActivity.this, getLaunchSource());
    }

    private void restorePinAfterMove() {
        if (pinView.isLifted()) {
            pinView.lower(this::onPinRestored);
        }
    }

    /**
     * Shows the progress, marks the order as being created, and hands creation to startGooglePay.
     */
    private void createOrder() {
        showProgress(true, getString(R.string.progress_dialog_create_order));
        NewsRouter.getInstance().onCreateOrder();
        NewsRouter.getInstance().setOrderCreationPending(false);
        startGooglePay();
    }

    /**
     * Fills the overlay for technical work: one start-aligned line, its message and the funds
     * shadow.
     */
    private void showWorkInProgress() {
        routeLoadingTitle.setLines(1);
        routeLoadingTitle.setGravity(Gravity.START);
        routeLoadingTitle.setText(R.string.work_in_progress_title);
        routeLoadingSubtitle.setText(R.string.work_in_progress_msg);
        emptyView.setBackgroundResource(R.color.funds_filling_shadow_color);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        routeLoadingTitle.setVisibility(View.VISIBLE);
        routeLoadingSubtitle.setVisibility(View.VISIBLE);
    }

    /**
     * Brings the screen back to its main state after menu changes. It updates the cost indicator,
     * map padding, address type, markers, panels and pin, and restarts the crew refresh.
     */
    @Override
    public void onMainScreenRefresh() {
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
            // The cost is indeterminate while cost is enabled and there is at least one address or
            // an arrival.
            mainMenu.setIndeterminateCostState(costEnabled && (addressesCount >= 1 || hasArrival));

            mainMenu.updateCostView();
        }

        boolean onlyDeparture;
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (NewsRouter.getInstance().isPinModeEnabled()) {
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
            // With a route or stops shown, the markers switch to stops, buses and addresses;
            // otherwise they show crews.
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
            // With geocoding available the pin takes point 0 and may jump; otherwise it takes
            // point 4.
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

        if (counterText != null && TextUtils.isEmpty(counterText.getText())) {
            updateCounterText();
        }

        updateButtons();

        // An active offer clears the crew markers and the crew refresh. Otherwise crew selection
        // restarts, and the crew list subscription restarts when a crew may be picked.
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

        // Pin mode decides the pin's visibility; the pin shows only when the crew choice is not
        // hidden.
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

    /**
     * Turns the create button off; the checks' result turns it back on through
     * setStartButtonEnabled.
     */
    @Override
    public void onOrderCheckStarted() {
        super.onOrderCheckStarted();
        mainMenu.setCreateButtonEnabled(false);
        runOrderChecks(this::setStartButtonEnabled);
    }


    public void resetAwaitingFlag() {
        awaitingFlag = false;
    }

    /**
     * The stops list opens 100 ms later, posted on the menu view, while the markers switch to
     * stops, buses and addresses at once.
     */
    public void showStopsAndAddresses() {
        View view = mainMenu;
        if (view != null)
            view.postDelayed(this::applyStopsDisplay, 100L);
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapView.updateMarkers();
            mapView.refresh();
        }
    }

    /**
     * Ends geocoding. The menu and pin leave their loading states, and a lifted pin lowers in
     * departure or arrival picking. A saved departure moves the map, the city follows the
     * departure, crews refresh, and geocoding from the current position stops.
     */
    @Override
    public void onGeocodingFinished() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.setGeocodingInProgress(false);
        }

        if (pinView != null) {
            pinView.setEditable(!AppSettings.getInstance().isTransportModeEnabled());
            pinView.setGeocodeInProgress(false);
        }

        if (pinView != null && (isDepartureMode() || isArrivalMode())) {
            // The pin lowers now only when its title is editable; otherwise it refreshes 200 ms
            // later.
            if (pinView.isLifted() && canEditPinTitle()) {
                pinView.setShowPencil(isDepartureMode());
                pinView.lower(this::refreshPin);
            } else {
                new Handler().postDelayed(this::refreshPinView, 200);
            }
        }

        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE) {
            updateDepartureFromSaved();
        }
        // The city is the one the geocoded departure lies in.
        if (isDepartureMode()) {
            updateCityFromAddress(false);
        }

        clearTransportMarkers();
        disposeTimer();
        subscribeCrewChanges();

        updateHeader();

        updateButtons();

        if (mapView != null) mapView.setCanGeocodeFromCurrentPosition(false);

        actionButton.setEnabled(true);
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            refreshStartButton(true);
        }
    }

    @Override
    public void onPinHideRequested() {
        ViewAnimations.animateVisibility(pinView, false, null);
    }

    /**
     * Checks passed while active: the start button goes on, and with the crew choice hidden a cost
     * calculation is queued through settingsStore.
     */
    @Override
    protected void onOrderChecksPassed() {
        if (isActive()) {
            refreshStartButton(true);
            if (CrewTypesProvider.getInstance().isCrewChoiceHidden()) {
                settingsStore.onNext(Boolean.TRUE);
            }
        }
    }

    /**
     * Clears the draft, then saves the order's address as JSON through Gson.
     */
    public void saveAddressBeforeCreating() {
        DraftManager.getInstance().clear();
        AddressBeforeCreating addressBeforeCreating = NewsRouter.getInstance().getAddressBeforeCreating();
        if (addressBeforeCreating != null) {
            String strAddressBeforeCreating = new Gson().toJson(addressBeforeCreating);
            saveAddressDraft(strAddressBeforeCreating);
        }
        this.awaitingFlag = false;
    }

    /**
     * One dialog at a time. Try again reloads the menu content, and dismissing the dialog clears
     * the guard.
     */
    protected void showSpTransUnavailable() {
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

        // Positive ids are crews, picked only when a crew may be selected and no order is in
        // progress.
        Integer crewId = mapItem.getId();
        if (crewId == null) {
            return;
        }

        if (crewId > 0 && canSelectCrew() && !NewsRouter.getInstance().isOrderInProgress()) {
            cancelPinRunnable();
            showSelectCrewDialog(crewId);
            StateHolder.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
            return;
        }

        // Positive ids belong to crews, the negative ones below to the other map markers
        switch (crewId) {
            // -100: departure editing, unless a route is shown.
            case -100: {
                if (RouteTransportManager.getInstance().isRouteShown()) {
                    return;
                }

                startDepartureEditing();
                mainMenu.showDepartureEditing();

                StateHolder.getInstance().onDepartureMarkerClick();
                StateHolder.getInstance().logEvent("on_departure_marker_click", new Bundle());
                break;
            }
            // -103: removes the address at this marker and opens stop editing, unless a route is
            // shown.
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
            // -105: opens a road event dialog when road events are on.
            case -105: {
                if (RoadEventsManager.getInstance().isEnabled()) {
                    showRoadEventDialog((RoadEventMapItem) mapItem);
                }
                break;
            }
            case -108: {
                onStopSelected(mapItem);
                break;
            }
            // -101: the index from getRoutePointIndex picks the destination for arrival editing.
            case -101: {
                if (RouteTransportManager.getInstance().isRouteShown()) {
                    return;
                }

                int addressIndex = getRoutePointIndex(mapItem);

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

    /**
     * Opens the store page for this package when an app can handle it, and finishes after that on
     * the main looper. Otherwise it shows an error while the screen is active.
     */
    @Override
    public void onRateAppClick() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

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

    /**
     * Cancels the pending pin state update posted by onMapIdle.
     */
    public void cancelPendingCallbacks() {
        if (pinStateHandler != null && pinStateRunnable != null) {
            pinStateHandler.removeCallbacks(pinStateRunnable);
            pinStateHandler = null;
            pinStateRunnable = null;
        }
    }

    @Override
    public void onCurrentOrdersClick() {
        NewsRouter.getInstance().onOpenCurrentOrders();
        CurrentOrdersActivity.start(MainActivity.this, getLaunchSource());
    }

    /**
     * Uses the first location fix once. cityCirclePending is set first in every case. The fix is
     * used only when no city circle was shown, no departure is set, a first fix is pending and a
     * last location exists; with the pin lifted, the geocoding waits 500 ms.
     */
    @Override
    public void onMapReady() {
        cityCirclePending = true;

        if (cityCircleShown || NewsRouter.getInstance().isDepartureSet()) {
            return;
        }

        final LocationProvider locationManager = LocationProvider.getInstance();

        if (!locationManager.isFirstFixPending()) {
            return;
        }

        locationManager.setFirstFixPending(false);
        final Location last = locationManager.getLastLocation();

        if (last == null) {
            return;
        }

        final MapGeoPosition pos = new MapGeoPosition(last.getLatitude(), last.getLongitude());
        cityCircleShown = true;
        locationManager.setFirstFixPending(false);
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

    /**
     * Skipped when no type is selected or it is a bus type. The menu callback is wrapped so the
     * map padding follows it.
     */
    @Override
    public void onCrewGroupsAnimate(View crewTypeSwitchAnimationView,
                  View additionalGroupAnimationView,
                  View busGroupAnimationView,
                  View[] crewTypeGroupViews,
                  int activeCrewTypeGroupPosition,
                  int additionalGroupPosition,
                  AnimationListeners.OnFinish animatorListener) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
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

    /**
     * Clears the arrival, resets to departure picking with pin point 0, and refreshes the header,
     * buttons and views.
     */
    @Override
    public void onAddressesReset() {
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

    /**
     * Locks the drawer for every type except nothing selected, which unlocks it. A null type
     * changes nothing.
     */
    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                // Address picking: a changed address resets the pin and the crews, unless the
                // address is locked.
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

            case NOTHING_SELECTED: {
                unlockDrawerMenu();
                // Back on the main screen: dragging picks the departure, the bottom buttons show.
                if (bottomContainer != null) {
                    resetAddressSelection();
                    refreshPin();
                    bottomContainer.setVisibility(View.VISIBLE);
                }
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

    /**
     * Opens the GIS link in a browser and finishes with a result. An empty link does nothing.
     */
    @Override
    public void onGisLinkClick() {
        final String gisURL = LinksProvider.getInstance().getGisUrl();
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
     * Loads route transport for a client who may use it. The chain takes the size of the transport
     * list and waits 500 ms. It continues only with a count above 0 while the screen is active,
     * then loads transport, stops and lines, and ends in onOrdersLoaded.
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
        // A new request replaces the one before, so an earlier load cannot finish over this one.
        if (routeTransportSubscription != null) {
            routeTransportSubscription.dispose();
        }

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
        routeTransportSubscription = disposable;

        // The subscription is kept in disposables instead of being dropped. Success ends in
        // onOrdersLoaded and any failure in the chain ends in onRouteTransportLoadFailed.
        disposables.add(disposable);
    }

    public void resetMainMenuState() {
        if (mainMenu != null) {
            mainMenu.resetState();
        }
    }

    /**
     * Animates the bottom container to the panels' height and moves the crews button.
     */
    @Override
    public void onCrewTypesHeightChanged() {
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

    /**
     * Applies a crew type change to the pin, map, bonuses, crews button, auction and shortcuts.
     */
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

        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();

        // Delivery and partner types outside a super group show the pin and the bottom container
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

        // A bus type refreshes the crews and hides the bonus panel; any other type clears crew
        // markers and may show the bonus panel.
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

        // An active offer hides the crews button, drops the arrival, shows the pin and the
        // container, and turns the auction off.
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
            // Otherwise the crews button hides for delivery, partner, bus or no type, when a crew
            // may not be picked, or while a dialog or sheet is open.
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

            // A type that cannot take auction orders turns the auction off and clears its price.
            if (type == null || !type.canUseAuctionOrders()) {
                AuctionManager.getInstance().setAuctionEnabled(false);
                AuctionManager.getInstance().setAuctionPrice(0);

                if (mainMenu != null) mainMenu.clearAuctionPrice();
            }
        }

        // Shortcuts need API 25 (N_MR1).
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

    /**
     * The container shows only while the reverse menu is active and pin mode is on.
     */
    @Override
    public void onReverseMenuChanged(boolean isReverseMenuActive) {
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
        if (addressPanel != null && !isArrivalMode()) {
            addressPanel.setVisibility(isAddressPanelAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void  showAuction() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.AUCTION);
            mainMenu.refresh();
        }
    }

    /**
     * Hidden when the crew count is off or an order is restored. Otherwise it shows for registered
     * clients while pre-order is available.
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

    /**
     * Opens the selected crew type's agreement offer link when the type uses a client agreement
     * and has a link.
     */
    @Override
    protected void  openAgreementOffer() {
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
    public void onPaymentOptionsRequired() {
        super.onPaymentOptionsRequired();

        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Scales every visible bottom view in or out; visibility 0 is View.VISIBLE.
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
     * A 250 ms scale animation to full size or to 0.
     */
    public void animateScale(View view, boolean show) {
        view.animate().scaleX(show ? 1.0f : 0.0f).scaleY(show ? 1.0f : 0.0f).setDuration(250L);
    }

    @Override
    public void onMenuResetRequested() {
         resetMenu();
         resetOrderToDefaultCrewType();
         resetMenuState();
    }

    @Override
    public void onMarkersDisplayingTypeChanged(MarkersDisplayingType displayingType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType);
            mapView.refresh();
        }
    }

    /**
     * Without a user name the no-mail dialog opens and payment does not go on.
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
    public void showError(int messageResId) {
        showSnackbar(this.rootLayout, messageResId, false);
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
     * Sign-in wins: AuthActivity opens and the menu resets. A confirmed dialog requests an invoice
     * for a positive amount. Anything else returns to the payment options.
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
     * Resets the order and geocoding, selects the client's default crew type in the menu and
     * redraws the bonuses.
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
            OrderState.getInstance().setChanged(true);
            mainMenu.selectCrewType(crewType);
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesView();
    }

    /**
     * Arrival picking with pin point 1.
     */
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
     * A null selection is ignored. Bus selects route transport; auto and special select the first
     * visible type of their kind in the menu.
     */
    @Override
    public void onCrewTypesSelectionChanged(CrewTypesSwitch.Selection newValue) {
        boolean hasChanged = crewTypesSwitch != null && newValue != null;
        if (hasChanged) {
            crewTypesSwitch.setSelection(newValue);
            crewTypesSwitch.refresh();
            if (newValue == CrewTypesSwitch.Selection.BUS) {
                onRouteTransportSelected();
                return;
            }
            boolean special = newValue == CrewTypesSwitch.Selection.SPECIAL;
            disableRouteTransport();
            MainScreenState.getInstance().setSpecialTransportMode(special);
            for (CrewType type : CrewTypesProvider.getInstance().getVisibleCrewTypes()) {
                if (!type.isBusType() && type.isSpecialTransport() == special && mainMenu != null) {
                    mainMenu.selectCrewType(type);
                    break;
                }
            }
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
        // When the menu needs geocoding, resetDisplayAfterDelay runs 500 ms later.
        geocodeHandler.postDelayed(geocodeRunnable, 500);
    }

    /**
     * Only with the menu open: replaces any pending pin update with one 500 ms later.
     */
    @Override
    public void onMapIdle() {
        if (!isMainMenuOpened()) {
            return;
        }

        cancelPendingCallbacks();

        pinStateHandler = new Handler();
        pinStateRunnable = () -> updatePinState();
        pinStateHandler.postDelayed(pinStateRunnable, 500);
    }

    /**
     * Without a user name the no-mail dialog opens. With client info, a positive amount requests
     * an invoice.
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
     * A location with either coordinate equal to 0 counts as none. A valid location moves the map;
     * without one, a location request starts unless geocoding is in progress.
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
     * A visible container turns the start button off, and the menu panel hides while the map
     * moves.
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
    public void openFundsFilling() {
        FundsFillingActivity.start(this, () -> onFundsFilled());
    }

    /**
     * Arrival picking for the selected destination with pin point 2. The map selects the arrival
     * only when it has coordinates, and the bottom panels hide.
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

        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (addressPanel != null) {
            addressPanel.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(2);
            pinView.refresh();
        }

        refreshMapIfReady();
    }

    /**
     * A restored order, or a missing departure that is not optional, clears the cost. Otherwise
     * the polling stops, the cost shows as loading, and runDelayedCheck is scheduled 500 ms later.
     * A pending check is cancelled first, so rapid changes give one calculation.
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

        if (cityInfoSubscription != null && !cityInfoSubscription.isDisposed()) {
            cityInfoSubscription.dispose();
            cityInfoSubscription = null;
        }

        if (PreliminaryCostProvider.getInstance().isCalculationEnabled()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }

        cancelPendingCallback();
        scheduleDelayedCheck();
    }

    /**
     * Starts one cost calculation. Each ready value passes when cost is on and the menu exists.
     * The addresses, the time zone for a non-empty list and the preliminary info then load, and
     * the result goes to onPreliminaryInfoLoaded.
     */
    @Override
    public void calculatePreliminaryCost() {
        // newRequestToken adds one; for example, 4 becomes 5.
        requestToken = newRequestToken();

        mainMenu.setCostReady(false);

        Disposable subscription = PreliminaryCostProvider.getInstance().observeReady()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(isReady -> canCalculateCost(this, isReady))
                .observeOn(Schedulers.io())
                .flatMap(isReady -> checkCostCalculation(isReady))
                .flatMap(isReady -> loadCostItems((Boolean) isReady))
                .flatMap(items -> loadTimeZone(this, (List) items))
                .flatMap(timeZone -> callLoadRouteInfoForZone(this, (TaxophoneTimeZone) timeZone))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(mainMenu::clearCost) // no addresses: no cost to load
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
     * Only a positive padding changes the map.
     */
    @Override
    public void onMenuHeightChanged(int padding) {
        if (mapView != null && padding > 0) {
            mapView.setBottomPadding(padding);
            mapView.refresh();
        }
    }

    /**
     * Enters saved address picking with the pin lifted and pre-screen crews shown. For an arrival,
     * the index is the selected destination, or the last one when none is selected.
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
                    // For example, with none selected and 3 destinations the index is 2, which is
                    // not below 2, so pin point 1 is used. With destination 0 selected there is
                    // more to pick, so pin point 2 is used.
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

        ViewAnimations.cancelAnimation(bottomContainer);
        ViewAnimations.animateVisibility(bottomContainer, true, null);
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
     * True without a menu; otherwise true while the menu is not busy.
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
     * Hides the menu on a later pass of the main loop.
     */
    @Override
    public void onMenuHideRequested() {
        new Handler().post(() -> hideMainMenu());
    }

    public boolean isMainMenuOpened() {
        if (mainMenu == null) {
            return false;
        }

        return mainMenu.isOpened();
    }

    /**
     * Arrival editing with pin point 1. The map selects the arrival only when it has coordinates.
     */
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
            pinView.refresh();
        }

        refreshMapIfReady();
    }

    /**
     * Only RESULT_OK results count. 421 notifies the menu, 422 carries a URI, 42 a Google Pay
     * result, and 457 makes the menu reload its settings when the extras hold change = true.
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

    @Override
    public void onBackPressed() {
        // The menu handles back first; if it does not, handleBackPress runs.
        boolean isAddingWayPoint = mainMenu != null && mainMenu.handleBackPressed();
        if (isAddingWayPoint) {
            return;
        }

        handleBackPress();
    }

    /**
     * Order matters. Views are bound before the methods that use them, the menu is created before
     * setupObservers and subscribeMenuHeight, and setupListeners replaces the click listener that
     * setupReferralButton set. Rx results arrive on the main thread after onCreate returns, so the
     * progress views bound near the end are ready for them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuScreen(MenuActivity.Screen.MAIN_ACTIVITY);
        setMenuContentView(R.layout.activity_main);

        boolean shouldShowTutorial = TutorialSettings.getInstance().shouldShowTutorial();
        if (shouldShowTutorial) {
            showTutorial();

            new Handler().postDelayed(() -> showPinHintIfNeeded(), 2000);
        }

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
        showGuidesIfNeeded();
        logPreScreenOpen();
        startDebouncedUpdate();
        subscribeToRouteTransport();
        subscribeRoutePositions();
        subscribeCrewPairs();
        // Each crew type reload tries the pending shortcut address again.
        disposables.add(CrewTypesProvider.getInstance().observeReloads().observeOn(AndroidSchedulers.mainThread())
                .subscribe(types -> loadLastHistoryAddress(), DataStore.getInstance()::logError));
        initWaitProgressViews();
        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesView();
        updateBonusBlockVisibility();
    }

    /**
     * Clears all subscriptions and pending runnables, destroys the menu and the map, stops
     * location updates and frees Glide's memory cache.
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

    /**
     * Reused instance. autoStart or a restored order resets the menu, the tutorial may show again,
     * and a detached map view is replaced. A delayed check is scheduled, and while bonuses pay,
     * the pending route is dropped and routes reload.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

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

        boolean needsNewMapView = mapView == null || !mapView.isAttached();
        if (needsNewMapView) {
            detachMapView();
            initMapView();
        }

        resetEmptyDisplayingType();
        updateAddressTypeToSelect();
        scheduleDelayedInit();

        boolean useBonus = isBonusEnabled();
        if (useBonus) {
            RouteState provider = RouteState.getInstance();
            provider.setPendingRoute(null);
            provider.setPendingRouteInfo(null);
            loadRoutes();
        }
    }

    /**
     * Cancels pin and touch runnables, pauses the map and the menu, disposes the crew, order,
     * address and Google Pay subscriptions and stops updates. hasDepartureAddress is set for the
     * next return.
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

    /**
     * Refreshes the markers and restarts crews, location and the order stream, then positions the
     * map when nothing else is pending. The preliminary cost polling starts with interval 0 if
     * none is running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateConnectionState();
        crewsLoaded = true;
        if (mainMenu != null) {
            mainMenu.refresh();
        }
        if (mapView != null) {
            if (isPreScreenCrewsShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            } else if (isMainScreenCrewsShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            }

            mapView.refresh();
            RoadEventsManager.getInstance().reload();
            subscribeCrewChanges();
            startLocationSubscription();
            subscribeOrderStream();
            updateMapControls();
        }
        updatePinVisibility();
        updateBottomPanelVisibility();
        if (NewsRouter.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            hasDepartureAddress = true;
        }
        checkLocationState();
        updateOrderPanel();
        // Positioning runs only without a pending launch action, current orders or an order being
        // restored.
        if (!LaunchManager.getInstance().hasPendingLaunchAction() && !NewsRouter.getInstance().hasCurrentOrders() && !NewsRouter.getInstance().isRestoringOrder()) {
            LocationProvider locator = LocationProvider.getInstance();

            // First visit without a location: the departure is filled and location is asked for
            // once.
            if (!hasLastLocation() && canRequestInitialLocation() && !initialLoadStarted) {
                initialLoadStarted = true;
                updateDepartureFromPosition();
                showLocationPrompt();
            } else {
                DataStore.getInstance().log(getClass(), "Initial_load", "coords exists");
                // With a real location, its position is geocoded after onMapReady or on the
                // DOUBLE_GIS_VECTOR map; without one, the city circle is used.
                if (!LocationProvider.getInstance().isUsingCityCenter()) {
                    if (locator.hasLocation()) {
                        Location location = locator.getLastLocation();
                        MapGeoPosition position;
                        if (location != null) {
                            position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                            if (cityCirclePending || isDoubleGisVectorMap()) {
                                cityCircleShown = true;
                                locator.setFirstFixPending(false);
                                requestDepartureGeocoding(position);
                            }
                        } else {
                            applyCityCircle();
                        }
                    } else {
                        applyCityCircle();
                    }
                } else {
                    // While the city center is in use, its valid circle center is geocoded under
                    // the same map conditions.
                    if (cityCirclePending || isDoubleGisVectorMap()) {
                        CityInfo info = CityProvider.getInstance().getCurrentCity();
                        if (info != null) {
                            CityInfo.CityCircle cityCircle = info.getCityCircle();
                            if (cityCircle != null && cityCircle.isValid()) {
                                MapGeoPosition position = new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
                                cityCircleShown = true;
                                locator.setFirstFixPending(false);
                                requestDepartureGeocoding(position);
                            }
                        }
                    }
                }
            }
        }
        scheduleMapShow();
        openOrderScreen();
        if (cityInfoSubscription == null) {
            subscribePreliminaryCost(0L);
        }
        updateStatusBar(statusBarState);
        lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (mainMenu != null && SettingsStore.getInstance().isHintPending()) {
            mainMenu.showPendingHint();
            SettingsStore.getInstance().setHintPending(false);
        }
        // A route set by startWithRoute resets the crew switch.
        if (routeInfo != null) {
            crewTypesSwitch.resetSelection();
        }
        updateBonusesView();
    }

    /**
     * Starts the bonus state, checks authorization, loads orders and the profile, schedules the
     * checks, restores the main screen and starts map updates. News, screen mode and referral
     * checks follow.
     */
    @Override
    protected void onStart() {
        super.onStart();
        subscribeBonusState();
        // The client's profile (bonuses, route transport) loads once the authorization is checked.
        disposables.add(Maybe.just(ProfileProvider.getInstance().isAuthorized())
                .filter(authorized -> forwardCheckAuthorized(this, authorized))
                .doOnSuccess(authorized -> loadOrdersIfNeeded(authorized))
                .observeOn(Schedulers.io()).flatMap(MainActivity::loadUserProfile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onProfileLoaded(), error -> onProfileLoadError((Throwable) error)));

        scheduleDelayedInit();
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (hasMissingPermissions()) {
            subscribeCostUpdates();
        }

        if (currentApiVersion >= Build.VERSION_CODES.N_MR1) {
            loadLastHistoryAddress();
            updateShortcutsIfEnabled();
        }
        handleCurrentState();
        setupLayoutListener();

        restoreMainScreen();
        if (mapView != null) {
            mapView.startUpdates();
            mapView.subscribe();
            if (isMainScreenCrewsShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            } else if (isPreScreenCrewsShown()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            }
            if (!NewsRouter.getInstance().isAddressEditing()) {
                mapView.startLocationTracking();
            }
            mapView.refresh();
        }
        if (NewsManager.getInstance().hasUnreadNews() && NewsSchedule.getInstance().isShowDay(new Date()) && AccountManager.getInstance().isAuthorized()) {
            NewsActivity.start(this, true, 1, -1, true);
        }
        logScreenMode();

        checkReferralCodeEligibility();

        if (mainMenu != null) {
            CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (type != null) {
                MainScreenState.getInstance().setSpecialTransportMode(type.isSpecialTransport());
            }
            if (mainMenu.getDisplayingType() == DisplayingType.BUS_SELECTED) {
                if (type != null && !type.isBusType() && !type.isSpecialTransport()) {
                    mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
            }
            mainMenu.updateCrewTypes();
        }
        if (MainScreenState.getInstance().isSpecialTransportMode()) {
            pinView.setLifted(false);
        }
    }

    /**
     * Back on the main screen while the order created here is under way: the dialog about it offers to
     * open or cancel it.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        ActiveOrder order = NewsRouter.getInstance().getCurrentOrder();
        // Only for an order with a positive id that is not completed, and only when the dialog is
        // not already shown.
        if (order.getOrderId() > 0 && !order.isCompleted() && getSupportFragmentManager().findFragmentByTag("ORDER_DIALOG_TAG") == null) {
            NewsRouter.getInstance().setOrderDialogShown(true);
            OrderDialog dialog = new OrderDialog();
            dialog.setListener(createOrderDialogListener());
            dialog.show(getSupportFragmentManager(), "ORDER_DIALOG_TAG", this);
        }
    }

    /**
     * Stops map updates and tracking, and ends the bonus subscription started in onStart.
     */
    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.unsubscribe();
            mapView.stopUpdates();
            mapView.stopLocationTracking();
        }
        if (bonusSubscription != null && !bonusSubscription.isDisposed()) {
            bonusSubscription.dispose();
            bonusSubscription = null;
        }
        super.onStop();
    }

    /**
     * For a client with route transport, enables it and selects the route transport type. With the
     * menu open, it also opens the bus panel and loads routes.
     */
    @Override
    public void onRouteTransportSelected() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isUseRouteTransport()) {
            RouteTransportManager.getInstance().setEnabled(true);
            resetMainMenuState();
            if (mainMenu != null) {
                if (mainMenu.isOpened()) {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.selectCrewType(CrewTypesProvider.getInstance().getRouteTransportCrewType());
                    showRouteTransportPanel();
                } else {
                    mainMenu.setNeedToLoadRouteTransport(true);
                    mainMenu.selectCrewType(CrewTypesProvider.getInstance().getRouteTransportCrewType());
                }
            }
            updateBonusesView();
        }

    }

    public boolean isMainScreenCrewsShown() {
        return mainMenu != null && mainMenu.isMainScreenShown();
    }

    /**
     * Clears the order's selected crew. The payment options open when a payment selection is
     * required.
     */
    @Override
    public void resetSelectedCrew() {
        super.resetSelectedCrew();
        if (NewsRouter.getInstance().getUncreatedOrder() != null) {
            NewsRouter.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (SettingsStore.getInstance().isPaymentSelectionRequired()) {
            if (mainMenu != null) {
                mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    /**
     * Shows loading and disables the confirm button; createOrder runs only when the checks pass.
     */
    @Override
    public void onOrderCreationStarted() {
        mainMenu.setLoading(true);
        actionButton.setEnabled(false);
        runOrderChecks(passed -> {
            if (passed) createOrder();
        });
    }

    /**
     * For an authorized user, when event types exist, opens the road event creation dialog at the
     * pressed point.
     */
    @Override
    public void onMapLongPress(MotionEvent event) {
        if (RoadEventTypesManager.getInstance().isEnabled() && AccountManager.getInstance().isAuthorized() && RoadEventTypesManager.getInstance().getEventTypes() != null && RoadEventTypesManager.getInstance().getEventTypes().size() > 0) {
            MapGeoPosition position = mapView.toGeoPosition(event.getX(), event.getY());
            RoadEventCreationDialog roadEventCreationDialog = new RoadEventCreationDialog();
            roadEventCreationDialog.setListener(this);
            roadEventCreationDialog.setPosition(position);
            roadEventCreationDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public boolean isOrderCreationMode(){
        return mainMenu!=null && mainMenu.isOrderCreationShown();
    }

    /**
     * Redraws the crew types, restarts crew selection, and shows the orders button when it is
     * forced or the count is above 0.
     */
    @Override
    public void onCrewTypesUpdated() {
        updateCrewTypesPanel();
        disposeSubscriptions();
        checkCrewSelection();

        int count = activeRoadEventCount + mapCount;
        if (MainScreenState.getInstance().isBottomPanelForced()) {
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        onCrewTypeChanged(CrewTypesProvider.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesView();
    }

    /**
     * While an address is being edited, a lowered pin drops again with crew markers; otherwise
     * only the pin's visibility updates.
     */
    @Override
    public void onMainScreenRequested() {
        if (NewsRouter.getInstance().isAddressEditing()) {
            if (pinView != null && !pinView.isLifted()) {
                onMarkersDisplayingTypeChanged(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                pinView.playDropAnimation(true, MainActivity.this::updatePinVisibility);
            }
        } else {
            updatePinVisibility();
        }
    }

    /**
     * Departure picking hides the bottom panels, selects the departure on the map when it has
     * coordinates, and lifts the pin 500 ms later.
     */
    @Override
    public void onDepartureSelectionStarted() {
        if (mapView != null) {
            AddressType addressType = AddressType.DEPARTURE;
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.refresh();

            AddressBeforeCreating addressBeforeCreating = NewsRouter.getInstance().getDepartureBeforeCreating();
            if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()){
                mapView.selectAddressType(addressType);
            }
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (addressPanel != null) {
            addressPanel.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
        refreshMapIfReady();
        new Handler().postDelayed(this::hidePinIfNeeded, 500L);
    }

    @Override
    protected void onConnectionLost() {
        if (!isOfflineViewShown()) {
            showOfflineView();
        }
    }

    /**
     * On the main screen the pin drops and the map panel updates; on the pre-screen the pin
     * updates 1750 ms later.
     */
    public void onRoadEventsChanged() {
        if (isMainScreenCrewsShown()) {
            geocodeHandler.removeCallbacks(geocodeRunnable);
            if (pinView != null && !pinView.isLifted()) {
                pinView.playDropAnimation(true, this::updateMapPanel);
            }
        } else if (isPreScreenCrewsShown()) {
            new Handler().postDelayed(this::updatePinAfterGeocode, 1750L);
        }
    }

    /**
     * Outside order creation, a different city is matched to VTM data. With a current city the
     * crew types reload and the city is stored, or confirmed first when a draft exists; without
     * one, applyCity applies it. The pin shows point 4 without a connection and point 0 with one.
     * A single hidden crew type is selected, and refreshCrewTypes runs 150 ms later, replacing any
     * pending run.
     */
    @Override
    public void onCityDetected(CityInfo cityInfo) {
        if (!isOrderCreationMode() && isCityChanged(cityInfo)) {
            CityInfo newCityInfo = findMatchingCity(cityInfo);
            CrewTypesProvider.getInstance().beginCityChange();
            // resolveCity returns null when no city is current, which sends the flow to applyCity.
            CityInfo currentCityInfo = resolveCity(newCityInfo);
            if (currentCityInfo != null) {
                CrewTypesProvider.getInstance().reloadCrewTypes();
                if (isCityChangeConfirmationNeeded(currentCityInfo.getName())) {
                    confirmCityChange(newCityInfo);
                } else {
                    storeCityInfo(currentCityInfo);
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
                if (!isOrderCreationMode()) {
                    if (!ConnectionChecker.getInstance().isAvailable(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else if (applyCity(newCityInfo)) {
                if (!isOrderCreationMode()) {
                    if (!ConnectionChecker.getInstance().isAvailable(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
            }
        }	else {

            if (!isOrderCreationMode()) {
                if (!ConnectionChecker.getInstance().isAvailable(true)) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }
            // An unchanged city is kept in cityInfo.
            this.cityInfo = cityInfo;
        }

        ListCrewTypes crewTypes = CrewTypesProvider.getInstance().getCrewTypes();
        if (crewTypes != null) {
            List<CrewType> crewTypesList = crewTypes.getCrewTypes();
            if (crewTypesList != null && crewTypesList.size() == 1) {
                CrewType crewType = crewTypesList.get(0);
                if (crewType != null && crewType.isHidden()) {
                    CrewTypesProvider.getInstance().selectHiddenCrewType();
                }
            }
        }

        if (cityHandler != null && cityRunnable != null) {
            cityHandler.removeCallbacks(cityRunnable);
            cityHandler = null;
            cityRunnable = null;
        }
        cityHandler = new Handler();
        cityRunnable = MainActivity.this::refreshCrewTypes;
        cityHandler.postDelayed(cityRunnable, 150);
    }

    @Override
    public void onCloseRequested() {
        finishWithResult();
    }

    @Override
    public void onCrewTypeGroupExpanded(CrewTypeGroupView crewTypeGroupView) {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType == null || crewType.isBusType()) return;
        int margin = (int) getResources().getDimension(R.dimen.normal_margin);
        CrewTypeAnimations.animateAdditionalGroup(
            crewTypeGroupView,
            bottomContainer,
            MainScreenState.getInstance().isSpecialTransportMode(),
            CrewTypeAnimations.calculateHeight(CrewTypeAnimations.measureHeight(crewTypeGroupView.getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), margin)
        );
    }

    @Override
    protected void onConnectionRestored() {
        if (isOfflineViewShown()) {
            hideOfflineView();
        }
    }

    /**
     * Resets the order to leave now, turns route transport off and selects the first visible crew
     * type.
     */
    @Override
    public void onOrderReset() {
        NewsRouter.getInstance().resetOrder();

        UncreatedOrder uncreatedOrder = NewsRouter.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new Date());
            NewsRouter.getInstance().saveUncreatedOrder(uncreatedOrder);
        }

        RouteTransportManager.getInstance().setSelectedRoute(null);
        RouteTransportManager.getInstance().setEnabled(false);
        RouteTransportManager.getInstance().clear();

        List<CrewType> crewTypes = CrewTypesProvider.getInstance().getVisibleCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType firstCrewType = crewTypes.get(0);
            if (firstCrewType != null) {
                // The first visible crew type is selected only while the menu exists. Without a
                // menu the previous selection stays in CrewTypesProvider.
                if (mainMenu != null) {
                    CrewTypesProvider.getInstance().setSelectedCrewType(firstCrewType);
                    refreshMainMenuState();
                    MainScreenState.getInstance().setSpecialTransportMode(false);
                    mainMenu.selectCrewType(firstCrewType);
                }
            }
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesView();
    }

    @Override
    public void onMapTouch(MotionEvent event) {
        if (mapTouchableLayer == null || mapView == null || pinView == null) return;
        // Touches on the back button or a control are handled by the layer and not forwarded to
        // the map.
        if (mapTouchableLayer.isBackButtonTouch(event)) {
            onBackPressed();
            return;
        } else if (mapTouchableLayer.isControlTouch(event)) {
            return;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && !mapTouchableLayer.isDownIgnored()) {
            // Finger down: pending geocode and pin runnables are cancelled, the camera stops and
            // the pin shows geocoding in progress.
            if (geocodeHandler != null && geocodeRunnable != null) {
                geocodeHandler.removeCallbacks(geocodeRunnable);
            }
            if (delayHandler != null && delayRunnable != null) {
                delayHandler.removeCallbacks(delayRunnable);
            }
            if (mapView != null) {
                if (RouteTransportManager.getInstance().isEnabled()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.cancelCameraAnimation();
            }
            // Geocoding stays disallowed from finger-down until ACTION_UP or ACTION_CANCEL sets it
            // back.
            GeocodingManager.getInstance().setGeocodingAllowed(false);
            GeocodingManager.getInstance().setPositionConfirmed(false);
            pinView.setGeocodeInProgress(true);
            cancelPendingCallbacks();

            // On the main screen, geocoding from the map follows the auto-geocoding setting. The
            // pre-screen or a waiting pin always allow it, and order creation starts the pin
            // moving.
            if (isMainScreenCrewsShown()) {
                if (GeocodingManager.getInstance().isReady() && GeocodingManager.getInstance().isAutoGeocodingEnabled()) {
                    addressSelecting = true;
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    scheduleDelayedUpdate();
                } else {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }
                }
            } else if (isPreScreenCrewsShown() || mainMenu.isWaitingForPin()) {
                if (mapView != null) {
                    addressSelecting = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                scheduleDelayedUpdate();
            } else if(isOrderCreationMode()){
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.hideAddressLabel();
                    startPinMoving();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mapTouchableLayer.isUpIgnored()){
            // Finger up: geocoding is allowed again. In order creation or on the pre-screen a pin
            // reset runs 1750 ms later, and a pending geocode reset moves to 500 ms from now.
            GeocodingManager.getInstance().setGeocodingAllowed(true);
            cancelPinRunnable();
            if (delayHandler != null && delayRunnable != null) {
                    delayHandler.removeCallbacks(delayRunnable);
                    delayHandler = null;
                    delayRunnable = null;
            }
            if (isOrderCreationMode()) {
                delayHandler = new Handler();
                delayRunnable = MainActivity.this::resetPinGeocodeAfterLoad;
                delayHandler.postDelayed(delayRunnable, 1750);
            } else if (isPreScreenCrewsShown()) {
                if (mainMenu != null && geocodeRequested) {
                    geocodeHandler.removeCallbacks(geocodeRunnable);
                    geocodeHandler.postDelayed(geocodeRunnable, 500L);
                }
                delayHandler = new Handler();
                delayRunnable = MainActivity.this::restorePinAfterRouteEdit;
                delayHandler.postDelayed(delayRunnable, 1750);
            } else {
                if (isMainScreenCrewsShown() && mainMenu != null && geocodeRequested) {
                    geocodeHandler.removeCallbacks(geocodeRunnable);
                    geocodeHandler.postDelayed(geocodeRunnable, 500L);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel also allows geocoding again, and schedules refreshIfPending or the pin
            // restore 1750 ms later.
            GeocodingManager.getInstance().setGeocodingAllowed(true);
            if (delayHandler != null && delayRunnable != null) {
                delayHandler.removeCallbacks(delayRunnable);
                delayHandler = null;
                delayRunnable = null;
            }
            if (isMainScreenCrewsShown()) {
                if (mainMenu != null && geocodeRequested) {
                    geocodeHandler.removeCallbacks(geocodeRunnable);
                    geocodeHandler.postDelayed(geocodeRunnable, 500L);
                }
                new Handler().postDelayed(MainActivity.this::refreshIfPending, 1750);
            } else if (isPreScreenCrewsShown()) {
                delayHandler = new Handler();
                delayRunnable = MainActivity.this::restorePinAfterMove;
                delayHandler.postDelayed(delayRunnable, 1750);
                if (NewsRouter.getInstance().isAddressEditing() || addressSelecting) {
                    addressSelecting = false;
                    finishAddressSelection();
                }
            }
        }
        // Every event except ACTION_CANCEL goes on to the map container.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchMapTouch(event);
        }
    }

    /**
     * Clears the stored tiles and then the tile provider cache, all on io. Errors are logged.
     */
    protected void clearTileCache() {
        disposables.add(TileStorage.getInstance().clearTiles()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearCache())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(MainActivity::noOp, DataStore.getInstance()::logError));
    }

    protected void collapseMenuPanels() {
        if (mainMenu != null) {
            mainMenu.collapsePanels();
        }
    }

    /**
     * Starts a drag. Road events hide the pin label, the first drag on the main screen or
     * pre-screen hides the menu, and the pin is lifted.
     */
    public void startPinMoving() {
        List<?> roadEventInfoList = RoadEventsManager.getInstance().getRoadEvents();
        if (roadEventInfoList != null && !roadEventInfoList.isEmpty()) {
            pinView.hideAddressLabel();
        }
        if (isMainScreenCrewsShown() || isPreScreenCrewsShown()) {
            if (!geocodeRequested) {
                mainMenu.hideForMapMove();
                showMainMenu(false);
            }
            geocodeRequested = true;
            geocodeHandler.removeCallbacks(geocodeRunnable);
        }
        if (!pinView.isLifted()) {
            pinView.setLifted(true);
        }
    }

    /**
     * A non-departure address sets destinationEmpty when its text is empty.
     */
    @Override
    public void onAddressChanged(AddressType positionType, String address) {
        destinationEmpty = positionType != AddressType.DEPARTURE && TextUtils.isEmpty(address);
    }

    @Override
    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    public void selectSpecialTransportOptions() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.refresh();
    }

    // ==================== Состояние экрана ====================

    /**
     * Binds the panels no piece binds, and takes the saved address a home screen shortcut opened
     * the screen with (see createAddressIntent); onStart loads it.
     */
    private void initActivityState() {
        bottomContainer = findViewById(R.id.main_activity_bottom_container);
        floatingPanel = findViewById(R.id.find_current_location_button);
        SavedAddressesProvider.getInstance().setListener(this);
        findViewById(R.id.main_activity_menu_button).setOnClickListener(this::onMainButtonClick);
        // -1 means no extra; only positive ids are kept as pending for loadLastHistoryAddress.
        int addressId = getIntent().getIntExtra(EXTRA_ADDRESS_ID, -1);
        if (addressId > 0) {
            SavedAddressesProvider.getInstance().setPendingAddressId(addressId);
        }
    }

    /**
     * The shortcut of a saved address: it opens this screen with the address as the departure.
     */
    private Intent createAddressIntent(int addressId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_ADDRESS_ID, addressId);
        return intent;
    }

    /**
     * The confirm button ends the address picking; the company news icon opens the news.
     */
    private void setupListeners() {
        actionButton.setOnClickListener(v -> finishAddressSelection());
        bottomSheetView.setOnClickListener(v -> NewsActivity.start(this, false, 1, -1, false));
    }

    /**
     * The drawer follows the menu: it is unlocked only while nothing is selected.
     */
    private void setupObservers() {
        // Applies the drawer rule once for the menu's starting type, and shows the news icon by
        // the unread news state.
        onDisplayingTypeChanged(mainMenu != null ? mainMenu.getDisplayingType() : DisplayingType.NOTHING_SELECTED);
        updateCompanyInfo();
    }

    /**
     * Adds the menu to its container only when it is neither attached to a window nor in a parent.
     */
    private void attachMenu(MainMenuView menu) {
        if (!ViewCompat.isAttachedToWindow(menu) && menu.getParent() == null) {
            addViewToContainer(R.id.main_activity_view_container, menu);
        }
    }

    /**
     * The service works again: the technical-work screen goes away and the screen is refreshed.
     */
    private void completeInitialization() {
        hideLoadingViews();
        refreshMainMenu();
        updateCrews();
    }

    /**
     * Shows the technical work overlay.
     */
    private static void showUnavailableScreen(MainActivity activity) {
        activity.showWorkInProgress();
    }

    private String getLaunchSource() {
        return LAUNCH_SOURCE;
    }

    /**
     * One more than the current token; calculatePreliminaryCost stores the result.
     */
    private long newRequestToken() {
        return requestToken + 1;
    }

    // ==================== Режимы экрана ====================

    private boolean isPreScreenCrewsShown() {
        // The pre-screen is the PRE_SCREEN displaying type.
        return mainMenu != null && mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN;
    }

    /**
     * True while active with the main screen or pre-screen crews shown.
     */
    private boolean isMainScreenActive() {
        return isActive() && (isMainScreenCrewsShown() || isPreScreenCrewsShown());
    }

    /**
     * Map moves pick the departure: nothing selected, the pre-screen, or the departure picking.
     */
    private boolean isDepartureMode() {
        if (mainMenu == null) {
            return false;
        }
        DisplayingType type = mainMenu.getDisplayingType();
        return type == DisplayingType.NOTHING_SELECTED || type == DisplayingType.PRE_SCREEN
                || type == DisplayingType.SELECTING_DEPARTURE_ADDRESS || type == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
    }

    /**
     * Map moves pick an arrival: arrival picking, or arrival from suggested.
     */
    private boolean isArrivalMode() {
        if (mainMenu == null) {
            return false;
        }
        DisplayingType type = mainMenu.getDisplayingType();
        return type == DisplayingType.SELECTING_ARRIVAL_ADDRESS || type == DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }

    private boolean isRouteMode() {
        return RouteTransportManager.getInstance().isRouteMode();
    }

    /**
     * True with a route or stops shown.
     */
    private boolean isRouteInfoShown() {
        return RouteTransportManager.getInstance().isRouteShown() || RouteTransportManager.getInstance().isStopsShown();
    }

    private boolean isOrderScreenShown() {
        return isOrderCreationMode();
    }

    /**
     * Order creation with a calculated cost.
     */
    private boolean isOrderInfoShown() {
        return isOrderCreationMode() && NewsRouter.getInstance().hasCalculatedCost();
    }

    /**
     * Order creation with a confirmable order.
     */
    private boolean isOrderConfirmationShown() {
        return isOrderCreationMode() && NewsRouter.getInstance().isOrderConfirmable();
    }

    /**
     * Counts the map as moving while the pin is lifted; onMapReady then waits 500 ms.
     */
    private boolean isMapAnimating() {
        return pinView != null && pinView.isLifted();
    }

    /**
     * A confirmed address with a departure that has coordinates.
     */
    private boolean isDepartureConfirmed() {
        AddressBeforeCreating departure = NewsRouter.getInstance().getDepartureAddress();
        return NewsRouter.getInstance().isAddressConfirmed() && departure != null && departure.withCoordinates();
    }

    /**
     * The crew count shows and pre-order is available.
     */
    private boolean isAddressPanelAvailable() {
        return shouldShowCrewCount() && isPreorderAvailable();
    }

    /**
     * A departure time that is not now means a scheduled order.
     */
    private boolean hasScheduledOrder() {
        return !NewsRouter.getInstance().getUncreatedOrder().isDepartureTimeNow();
    }

    /**
     * Looks for the id, widened to long, among OrdersProvider's order ids.
     */
    private boolean isOrderActive(int orderId) {
        return qf.OrdersProvider.getInstance().getOrderIds().contains((long) orderId);
    }

    /**
     * Checks whether the order being created was given up; a given-up order leaves no draft
     * behind.
     */
    private boolean isOrderCancelled() {
        boolean cancelled = !NewsRouter.getInstance().hasOrderDraft();
        if (cancelled) {
            DraftManager.getInstance().clear();
        }
        return cancelled;
    }

    /**
     * Off when the provider disables calculation or NewsRouter disables cost.
     */
    private boolean isPreliminaryCostDisabled() {
        return !PreliminaryCostProvider.getInstance().isCalculationEnabled() || !NewsRouter.getInstance().isCostEnabled();
    }

    /**
     * A created client outside an active bundle.
     */
    private boolean isSpecialTransportAllowed() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser() && !BundlesManager.getInstance().isBundleActive();
    }

    /**
     * Bonuses are available and the payment method uses them.
     */
    private boolean isBonusEnabled() {
        return hasBonusAvailable() && PaymentManager.getInstance().getPaymentMethod().useBonus();
    }

    private boolean isBonusesButtonAvailable() {
        return hasBonusAvailable();
    }

    /**
     * The bonus count shown on the orders button adds the extra bonuses while bonuses pay for the
     * order.
     */
    private boolean isBonusCountIncluded() {
        return isBonusEnabled();
    }

    /**
     * Pin mode is on and the crew choice is not hidden.
     */
    private boolean canShowPin() {
        return NewsRouter.getInstance().isPinModeEnabled() && !CrewTypesProvider.getInstance().isCrewChoiceHidden();
    }

    /**
     * A shown pin that may show.
     */
    private boolean isPinEnabled() {
        return pinView != null && !pinView.isHidden() && canShowPin();
    }

    /**
     * The pin title can be edited while the address is unlocked and transport mode is off.
     */
    private boolean canEditPinTitle() {
        return !NewsRouter.getInstance().isAddressLocked() && !AppSettings.getInstance().isTransportModeEnabled();
    }

    /**
     * Only before a departure is set.
     */
    private boolean canRequestInitialLocation() {
        return !NewsRouter.getInstance().isDepartureSet();
    }

    /**
     * A crew may be picked on the map by a signed-in user outside bundles and route transport.
     */
    private boolean canSelectCrew() {
        return ProfileProvider.getInstance().isAuthorized() && !BundlesManager.getInstance().isBundleActive()
                && !RouteTransportManager.getInstance().isRouteMode();
    }

    private CrewType getSelectedCrewType() {
        return CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    // ==================== Город ====================

    private boolean isCityChanged(CityInfo city) {
        // A non-null city counts as changed when no city is current or the geo object ids differ.
        CityInfo current = CityProvider.getInstance().getCurrentCity();
        return city != null && (current == null || city.getGeoObjectId() != current.getGeoObjectId());
    }

    /**
     * With a current city the detected one replaces it (after confirmation when needed); without
     * one there is nothing to resolve against and the detected city is applied at once.
     */
    private CityInfo resolveCity(CityInfo city) {
        return CityProvider.getInstance().getCurrentCity() != null ? city : null;
    }

    /**
     * The user is asked before the city changes only while an order is being put together.
     */
    private boolean isCityChangeConfirmationNeeded(String cityName) {
        return !TextUtils.isEmpty(cityName) && NewsRouter.getInstance().hasOrderDraft();
    }

    /**
     * Stores a non-null city, keeps it in cityInfo and reloads the crew types for it; returns
     * false for null.
     */
    private boolean applyCity(CityInfo city) {
        if (city == null) {
            return false;
        }
        storeCityInfo(city);
        cityInfo = city;
        updateMainMenuForCity();
        return true;
    }

    private void selectCity(CityInfo city) {
        applyCity(city);
    }

    /**
     * The yes button of the city change dialog.
     */
    private void onCityChangeConfirmed(CityInfo city) {
        applyCity(city);
        if (mainMenu != null) {
            mainMenu.refresh();
        }
    }

    /**
     * The detected city is dropped and the map goes back to the current one.
     */
    private void onCityChangeDeclined() {
        moveToCurrentCity(true);
    }

    /**
     * Lets confirmCityChange ask again.
     */
    private void resetCityState() {
        cityInfo = null;
        cityChangeAsked = false;
    }

    /**
     * The city's crew types are loaded and shown in the menu and the switch.
     */
    private void updateMainMenuForCity() {
        // Both updates run on the main thread after the load.
        disposables.add(CrewTypesProvider.getInstance().loadCrewTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(types -> {
                    onCrewTypesUpdated();
                    onMainScreenRefresh();
                }, DataStore.getInstance()::logError));
    }

    // ==================== Меню и панели ====================

    private void collapseMainMenu() {
        if (mainMenu != null) {
            mainMenu.collapse();
        }
    }

    private void showMainMenu(boolean show) {
        if (mainMenu != null) {
            mainMenu.setPanelVisible(show);
        }
    }

    private void hideMainMenu() {
        showMainMenu(false);
    }

    /**
     * The menu panel and map interaction are turned on or off together.
     */
    private void setDisplayingEnabled(boolean enabled) {
        showMainMenu(enabled);
        if (mapTouchableLayer != null) {
            mapTouchableLayer.setMapUserInteractionEnabled(enabled);
        }
    }

    private void updateHeader() {
        updateMenuState();
    }

    private void updateMainMenuState() {
        refreshMainMenuState();
    }

    private void updateCrewTypesPanel() {
        if (mainMenu != null) {
            mainMenu.updateCrewTypes();
        }
    }

    /**
     * Redraws the menu's crew types and the switch.
     */
    private void updateCrewGroups() {
        updateCrewTypesPanel();
        updateCrewTypesSwitch();
    }

    /**
     * The drawer is kept shut while the menu is expanded over the map.
     */
    private void subscribeDrawerState() {
        if (mainMenu != null && mainMenu.isExpanded()) {
            lockDrawerMenu();
        } else {
            unlockDrawerMenu();
        }
    }

    private void applyStopsDisplay() {
        if (mainMenu != null) {
            mainMenu.setState(MenuState.SHOW_STOPS_LIST);
        }
    }

    private void showRouteTransportPanel() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
            mainMenu.refresh();
        }
        onRouteTransportRequested();
    }

    private void showPaymentButtons() {
        if (mainMenu != null) {
            mainMenu.setState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Updates the payment state, then the menu content.
     */
    private void updatePaymentInfo() {
        PaymentManager.getInstance().updatePaymentState();
        refreshMenuContent();
    }

    private void setStartButtonEnabled(boolean enabled) {
        if (mainMenu != null) {
            mainMenu.setCreateButtonEnabled(enabled);
        }
    }

    /**
     * The start button is enabled only while ordering is available.
     */
    private void refreshStartButton(boolean enabled) {
        setStartButtonEnabled(enabled && AppSettings.getInstance().isOrderingAvailable());
    }

    private void onStateChecked(boolean passed) {
        refreshStartButton(passed);
    }

    private void runDelayedCheck() {
        stateCheckHandler = null;
        stateCheckRunnable = null;
        runStateCheck();
        calculatePreliminaryCost();
    }

    private void updateButtons() {
        updateCrewsButton(true);
        updateMapControls();
        updateOrderPanel();
    }

    private void updateCrewsButton(boolean enabled) {
        if (addressPanel != null) {
            addressPanel.setEnabled(enabled && isPreorderAvailable());
        }
    }

    /**
     * The location button works only with location permission and a location source switched on.
     */
    private void updateMapControls() {
        if (locationButton != null) {
            // Without the permission the button asks for it.
            setLocationButtonEnabled(!hasLocationPermission() || isLocationEnabled());
        }
    }

    private void checkLocationState() {
        boolean available = hasLocationPermission() && isLocationEnabled();
        if (mainMenu != null) {
            mainMenu.setLocationAvailable(available);
        }
        updateMapControls();
    }

    private void updateBottomPanelVisibility() {
        updateBottomContainerVisibility();
    }

    private void refreshBottomPanel() {
        updateBottomPanelVisibility();
        updateOrderPanel();
    }

    private void refreshOrderPanel() {
        updateOrderPanel();
    }

    private void refreshViews() {
        updateBottomPanelVisibility();
        updatePinVisibility();
        updateOrderPanel();
        updateBonusesView();
    }

    private void refreshAfterReset() {
        refreshViews();
        updateCrews();
    }

    /**
     * Runs 150 ms after a touch: the map padding follows the menu height again.
     */
    private void refreshLayout() {
        layoutHandler = null;
        layoutRunnable = null;
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    private void resetScreenState() {
        geocodeRequested = false;
        addressSelecting = false;
        cancelPinRunnable();
        setDisplayingEnabled(true);
    }

    private void resetOrderState() {
        NewsRouter.getInstance().clearCreatingState();
        if (mainMenu != null) {
            mainMenu.setLoading(false);
        }
    }

    private void setOrderCreating(boolean creating, @Nullable Runnable onDone) {
        NewsRouter.getInstance().setOrderPending(creating);
        if (mainMenu != null) {
            mainMenu.setLoading(creating);
            mainMenu.setCreateButtonEnabled(!creating);
        }
        if (actionButton != null) {
            actionButton.setEnabled(!creating);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private void setCounterText(int count, TextView view) {
        if (view == null) {
            return;
        }
        view.setText(count > 0 ? String.valueOf(count) : null);
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateCounterText() {
        setCounterText(activeRoadEventCount + mapCount, counterText);
    }

    private void updateCompanyInfo() {
        if (bottomSheetView != null) {
            bottomSheetView.setVisibility(NewsManager.getInstance().hasUnreadNews() ? View.VISIBLE : View.GONE);
        }
    }

    private int calculateCrewTypeHeight() {
        return getBottomPanelsHeight();
    }

    /**
     * A short hint with the newly selected crew type, over the map.
     */
    private void showCrewTypeHint(FrameLayout container) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (container != null && type != null && !TextUtils.isEmpty(type.getName())) {
            Snackbar.make(container, type.getName(), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showTutorial() {
        GuidesActivity.start(this, false);
        StateHolder.getInstance().markGuidesShown();
    }

    private void showInvoiceProgress() {
        showProgress(true, getString(R.string.progress_dialog_invoice));
    }

    private void showLoadError(Throwable error) {
        DataStore.getInstance().logError(error);
        if (isScreenVisible() && rootLayout != null) {
            showSnackbar(rootLayout, R.string.load_error_msg, false);
        }
    }

    private void showRejectedDialog() {
        new AppDialog.Builder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_rejected_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, () -> MainActivity.this.setOrderCreating(false, null))
                .setCancelable(false)
                .show(AppDialog.Builder.getTag());
    }

    private void onTransportAttrErrorConfirmed() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
            mainMenu.setCreateButtonEnabled(true);
            mainMenu.refresh();
        }
    }

    private void onAppErrorButtonClicked() {
        if (mainMenu != null) {
            mainMenu.setCreateButtonEnabled(true);
        }
    }

    private void onTransportErrorDialogClosed() {
        addressPending = false;
    }

    private void handleSecondaryAction() {
        RoadEventsManager.getInstance().reload();
        refreshMapMarkers();
    }

    private void onFamilyUpdated() {
        subscribeProfileUpdates();
        updateBonusesView();
    }

    private void onFundsFilled() {
        updatePaymentInfo();
        restartChecks();
    }

    private void onOptionSelected(int index) {
        NewsRouter.getInstance().setOrderDialogShown(false);
        ActiveOrder order = NewsRouter.getInstance().getCurrentOrder();
        if (index == 0 && order != null) {
            openOrder(order);
        } else {
            showMainScreen();
        }
    }

    private void openOrder(ActiveOrder order) {
        NewsRouter.getInstance().onOpenCurrentOrders();
        CurrentOrdersActivity.start(this, getLaunchSource());
    }

    private void onOrderDataLoaded(Order order, List modes) {
        updateOrderPanel();
        refreshMapMarkers();
    }

    private void onProfileLoaded() {
        profileSubscription = null;
        updateBonusesView();
        updateCrewTypesSwitch();
        subscribeToRouteTransport(); // the client's info, and with it the route transport setting, is known now
        onMainScreenRefresh();
    }

    private void onProfileLoadError(Throwable error) {
        profileSubscription = null;
        DataStore.getInstance().logError(error);
    }

    private void onSwitchStateChanged(boolean checked) {
        applyBonusUsage(PaymentManager.getInstance(), checked);
    }

    private void onBonusEnabled() {
        updateBonusIcon(true);
        calculatePreliminaryCost();
    }

    private void onBonusDisabled() {
        updateBonusIcon(false);
        calculatePreliminaryCost();
    }

    private void onAvailabilityChanged(Boolean available) {
        setStartButtonEnabled(Boolean.TRUE.equals(available));
    }

    // ==================== Пин и карта ====================

    /**
     * A tap on the pin edits the departure, like a tap on the departure marker.
     */
    private void onAnimateClick(View view) {
        if (mainMenu == null || RouteTransportManager.getInstance().isRouteShown()) {
            return;
        }
        startDepartureEditing();
        mainMenu.showDepartureEditing();
    }

    private void startDepartureEditing() {
        NewsRouter.getInstance().setOrderEditing(true);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.selectAddressType(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void startArrivalEditing() {
        NewsRouter.getInstance().setOrderEditing(true);
        NewsRouter.getInstance().prepareArrivalSelection();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.selectAddressType(AddressType.ARRIVAL);
        }
    }

    /**
     * The confirm button: the picked address is kept and the menu goes back to nothing selected.
     */
    private void finishAddressSelection() {
        NewsRouter.getInstance().setOrderEditing(false);
        ViewAnimations.fade(actionButton, false, null);
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        updateHeader();
    }

    private void clearAddressSelection() {
        SavedAddressesProvider.getInstance().setPendingAddress(null);
        NewsRouter.getInstance().setSelectedAddress(null);
    }

    private void clearSelection() {
        NewsRouter.getInstance().setSelectedAddressIndex(-1);
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    /**
     * A saved departure was picked: the map goes to it and the header shows it.
     */
    private void updateDepartureFromSaved() {
        AddressBeforeCreating departure = NewsRouter.getInstance().getDepartureAddress();
        if (departure != null && departure.withCoordinates()) {
            moveMapTo(new MapGeoPosition(departure.getLatitude(), departure.getLongitude()));
        }
        updateHeader();
    }

    private void moveMapTo(MapGeoPosition position) {
        onMapPositionSelected(position);
    }

    private void moveToLocation(Location location) {
        centerOnLocation(location);
    }

    private void onMapPositionChanged(MapGeoPosition position) {
        requestDepartureGeocoding(position);
    }

    private void onLocationFound(Location location) {
        if (mainMenu != null) {
            mainMenu.setLocating(false);
        }
        if (location != null) {
            moveToLocation(location);
        }
    }

    private void handleLocationUpdate(Location location) {
        if (mapView != null) {
            mapView.setMyLocation(location);
        }
        onLocationUpdated(location);
    }

    private void startLocationSubscription() {
        requestLocationUpdates(createMapLocationListener(), false);
    }

    private void rebuildRoute() {
        if (mapView != null) {
            mapView.clearRoute();
            mapView.showRoute();
        }
    }

    private void refreshMapMarkers() {
        if (mapView != null) {
            mapView.updateMarkers();
            mapView.refresh();
        }
    }

    private void clearTransportMarkers() {
        if (mapView != null) {
            mapView.resetCrewsMarkers();
        }
    }

    private void cancelPinRunnable() {
        if (pinHandler != null && pinRunnable != null) {
            pinHandler.removeCallbacks(pinRunnable);
        }
        pinHandler = null;
        pinRunnable = null;
    }

    /**
     * The pin came down after a map move: its state is brought up to date once the map settles,
     * unless a new touch comes first.
     */
    private void onPinClosedAfterMove() {
        cancelPinRunnable();
        pinHandler = new Handler();
        pinRunnable = this::updatePinState;
        pinHandler.postDelayed(pinRunnable, 500L);
    }

    private void onPinRestored() {
        dismissPinHint();
        updateCrews();
    }

    private void onPinShown() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    private void cancelScheduledTasks() {
        cancelLayoutUpdate();
        cancelPinRunnable();
        if (stateCheckHandler != null && stateCheckRunnable != null) {
            stateCheckHandler.removeCallbacks(stateCheckRunnable);
        }
        stateCheckHandler = null;
        stateCheckRunnable = null;
        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
        }
        delayedHandler = null;
        delayedRunnable = null;
    }

    /**
     * After the screen comes back the checks run again once the map has settled.
     */
    private void scheduleDelayedInit() {
        if (stateCheckHandler != null && stateCheckRunnable != null) {
            stateCheckHandler.removeCallbacks(stateCheckRunnable);
        }
        scheduleDelayedCheck();
    }

    // ==================== Экипажи ====================

    private void updateCrews() {
        if (mapView != null) {
            mapView.refreshCrews();
        }
    }

    private void subscribeCrewChanges() {
        if (canSelectCrew()) {
            checkCrewSelection();
        }
    }

    /**
     * The crew list subscription is the crews' refresh timer.
     */
    private void disposeTimer() {
        if (crewListSubscription != null) {
            crewListSubscription.dispose();
            crewListSubscription = null;
        }
    }

    private void handleCrewLoadError(Throwable error) {
        crewListSubscription = null;
        DataStore.getInstance().logError(error);
        clearTransportMarkers();
    }

    private void disableRouteTransport() {
        RouteTransportManager.getInstance().setEnabled(false);
        RouteTransportManager.getInstance().clear();
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }
    }

    private void subscribeCacheableTiles() {
        disposables.add(CacheableTileProvider.clearCache()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshMapMarkers, DataStore.getInstance()::logError));
    }

    private Single createCrewsMapSingle() {
        return qf.OrdersProvider.getInstance().reloadOrders();
    }

    private MaybeSource requestCrewsObservable(List list) {
        return CrewsProvider.getInstance().observeCrews().toMaybe();
    }

    // ==================== Стоимость и заказ ====================

    private void saveAddressDraft(String json) {
        DraftManager.getInstance().save(json);
    }

    private Flowable<Boolean> observeCostUpdates() {
        return PreliminaryCostProvider.getInstance().observeReady().toFlowable();
    }

    private Single getRouteInfoObservable() {
        return getPreliminaryInfoSource();
    }

    private MaybeSource getPreliminaryInfoSingle() {
        return getPreliminaryInfoSource().toMaybe();
    }

    /**
     * A session error is not tried again: the user has to sign in.
     */
    private boolean isSessionError(Throwable error) {
        return error instanceof AuthManager.NotAuthorizedException;
    }

    private boolean shouldRetryAfter(Throwable error) {
        if (isSessionError(error)) {
            onNotAuthorized();
            return false;
        }
        return handleError(error);
    }

    /**
     * Order creation goes on only when the server created the order; any other answer has already
     * raised its error in handleOrderCreatingResponse.
     */
    private SingleSource continueOrderCreation(GeoProvider geo, OrderForCreatingResponse response) {
        return Single.just(response.data != null && response.data.getOrderId() > 0);
    }

    private OrderChecksActivity.OrderErrorCallback createCrewsCallback() {
        return new OrderChecksActivity.OrderErrorCallback() {
            @Override
            public void onRetry() {
                MainActivity.this.createOrder();
            }

            @Override
            public void onCancel() {
                MainActivity.this.setOrderCreating(false, null);
            }
        };
    }

    /**
     * The token Google Pay gives for the charge (paymentMethodData.tokenizationData.token).
     */
    private String getGpayToken(PaymentData paymentData) {
        JsonObject methodData = getGpayMethodData(paymentData);
        if (methodData == null || !methodData.has("tokenizationData")) {
            return null;
        }
        JsonObject tokenization = methodData.getAsJsonObject("tokenizationData");
        return tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /**
     * The card as Google Pay describes it (paymentMethodData.description, e.g. "Visa •••• 1234").
     */
    private String getGpayCardInfo(PaymentData paymentData) {
        JsonObject methodData = getGpayMethodData(paymentData);
        if (methodData == null || !methodData.has("description")) {
            return null;
        }
        return methodData.get("description").getAsString();
    }

    private static JsonObject getGpayMethodData(PaymentData paymentData) {
        if (paymentData == null || TextUtils.isEmpty(paymentData.toJson())) {
            return null;
        }
        JsonObject root = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
        return root.has("paymentMethodData") ? root.getAsJsonObject("paymentMethodData") : null;
    }

    // ==================== Rx: статические шаги ====================

    private static boolean canCalculateCost(MainActivity activity, Boolean isReady) {
        return Boolean.TRUE.equals(isReady) && !activity.isPreliminaryCostDisabled() && activity.mainMenu != null;
    }

    private static MaybeSource checkCostCalculation(Boolean isReady) {
        return Boolean.TRUE.equals(isReady) ? Maybe.just(Boolean.TRUE) : Maybe.empty();
    }

    private static MaybeSource loadCostItems(Boolean isReady) {
        return Maybe.just(NewsRouter.getInstance().getAddresses());
    }

    private static MaybeSource loadTimeZone(MainActivity activity, List items) {
        if (items == null || items.isEmpty()) {
            return Maybe.empty();
        }
        return TimeProvider.getInstance().loadTimeZone().toMaybe();
    }

    private static MaybeSource createFlagObservable(Boolean flag) {
        return Boolean.TRUE.equals(flag) ? Maybe.just(flag) : Maybe.empty();
    }

    private static MaybeSource ordersSourceOf(OrdersSource source, List list) {
        return list == null || list.isEmpty() ? Maybe.empty() : Maybe.just(list);
    }

    private static CompletableSource paymentSourceOf(PaymentManager paymentManager, List list) {
        return Completable.fromAction(paymentManager::updatePaymentState);
    }

    private static SingleSource toOrderBundle(Order order, List modes) {
        return Single.just(Pair.create(order, modes));
    }

    private static SingleSource createBundleRequest(SpecialTransportProvider provider, CreateOrderBundleResponse response) {
        return qf.OrdersProvider.getInstance().reloadOrders();
    }

    private static SingleSource confirmGpayOrder(MainActivity activity, PaymentManager paymentManager, OrderForCreatingResponse response) {
        return activity.continueOrderCreation(GeoProvider.getInstance(), response);
    }

    private static void onGpayOrderCreated(MainActivity activity, Boolean created) {
        activity.setOrderCreating(false, null);
        if (Boolean.TRUE.equals(created)) {
            activity.saveCurrentOrderId();
            activity.openOrder(NewsRouter.getInstance().getCurrentOrder());
        }
    }

    private static void onGpayOrderError(MainActivity activity, Throwable error) {
        activity.handleOrderCreateError(error);
    }

    private static void onInvoiceError(MainActivity activity, Throwable error) {
        activity.showProgress(false, null);
        activity.showLoadError(error);
    }

    private static void deliverDeepLinkResult(MainActivity activity, Object result) {
        if (activity.mainMenu != null) {
            activity.mainMenu.refresh();
        }
        activity.updateHeader();
    }

    private static void deliverOrders(MainActivity activity, List orders) {
        activity.updateLoadedCount(orders);
        activity.updateOrderPanel();
    }

    private static void onDebouncedUpdate(MainActivity activity, Boolean value) {
        if (Boolean.TRUE.equals(value)) {
            activity.calculatePreliminaryCost();
        }
    }

    private static void onBonusStateChanged(MainActivity activity, Object enabled) {
        activity.updateBonusIcon(Boolean.TRUE.equals(enabled));
        activity.updateBonusesView();
    }

    private static void onCostUpdate(MainActivity activity, Object ready) {
        if (activity.mainMenu != null) {
            activity.mainMenu.setCostLoading(!Boolean.TRUE.equals(ready));
            activity.mainMenu.updateCostView();
        }
    }

    private static void onPeriodicPreliminaryInfo(MainActivity activity, Object info) {
        activity.onPreliminaryInfoLoaded((OrderPreliminaryInfo) info);
    }

    private static Publisher retryPreliminaryCost(MainActivity activity, Flowable errors) {
        return activity.retryAfterError(errors);
    }

    private static Publisher retryCrewTypes(MainActivity activity, Flowable errors) {
        return activity.retryAfterError(errors);
    }

    private static Publisher withRetryTimeoutAction(MainActivity activity, Flowable errors) {
        return activity.retryAfterError(errors);
    }

    private static Publisher forwardRetryOrder(MainActivity activity, Flowable errors) {
        return activity.withOrderTimeout(errors);
    }

    private static boolean forwardShouldRetryGeocode(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private static void handleLoadErrorAction(MainActivity activity, Throwable error) {
        activity.crewsSubscription = null;
        activity.showLoadError(error);
    }

    private static MaybeSource loadTransportCount(RouteTransportManager manager, List transport) {
        return Maybe.just(transport == null ? 0 : transport.size());
    }

    private static boolean isTransportCountReady(MainActivity activity, int count) {
        return count > 0 && activity.isActive();
    }

    private static boolean filterAddressError(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private static boolean filterCountError(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private static boolean filterListError(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    /**
     * Route errors are not retried while the route is not shown any more.
     */
    private static boolean ignoreRouteError(MainActivity activity, Throwable error) {
        return activity.isRouteInfoShown() && activity.shouldRetryAfter(error);
    }

    private static boolean isOrderCancelError(MainActivity activity, Throwable error) {
        return error instanceof OrderForCreatingResponse.RejectedException;
    }

    private static boolean isPromoErrorHandled(MainActivity activity, Throwable error) {
        return activity.shouldRetryAfter(error);
    }

    private static void logMainScreenDataError(Throwable error) {
        logError(error);
    }
}

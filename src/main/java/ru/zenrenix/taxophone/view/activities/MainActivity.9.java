package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import account.AccountManager;

import cities.CityProvider;

import clientinfo.ClientInfoProvider;

import crewtypes.CrewTypesProvider;

import dialogs.RequestErrorDialog;
import dialogs.RoadEventCreationDialog;
import dialogs.SelectCrewDialog;

import geocoding.GeocodingManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import location.LocationProvider;

import network.ConnectionChecker;

import ki.AddressType;
import ki.DisplayingType;
import ki.MarkersDisplayingType;
import ki.MenuState;

import news.NewsManager;
import news.NewsRouter;

import newsschedule.NewsSchedule;

import roadevents.RoadEventsManager;

import roadeventtypes.RoadEventTypesManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.CrewTypeAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeGroupView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MainMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import settings.SettingsStore;

import startup.LaunchManager;

import storage.DataStore;

import tilecache.TileStorage;

import transport.RouteTransportManager;

import uistate.MainScreenState;

/**
 * Main map screen. It reacts to map touches, city detection and crew type changes, and keeps the
 * pin, menu and bottom panels in step with the current order.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, MainMapView.Listener,
		MapViewTouchableLayer.TouchListener, RoadEventCreationDialog.Listener, fi.CityChangeListener,
		SelectCrewDialog.Listener, RequestErrorDialog.Listener, CrewTypesSwitch.Listener {

	MainMenuView mainMenu;
	private CrewTypesSwitch crewTypesSwitch;

	private PinView pinView;
	private CityInfo cityInfo;
	/**
	 * Static, so a value set while any instance of this activity was alive is still seen in
	 * onResume and resets the crew type switch there.
	 */
	private static RouteInfo routeInfo;
	private Handler geocodeHandler;
	private Runnable geocodeRunnable;
	private final CompositeDisposable disposables = new CompositeDisposable();
	private ConstraintLayout bottomContainer;
	private View addressPanel;
	private int activeRoadEventCount;
	private int mapCount;
	private View bottomPanel;
	private MainMapView mapView;
	private boolean initialLoadStarted;
	private Button actionButton;
	private CrewType lastCrewType;
	private Disposable cityInfoSubscription;
	private Disposable bonusSubscription;
	private boolean hasDepartureAddress;
	private boolean destinationEmpty;
	private boolean crewsLoaded;
	private MapViewTouchableLayer mapTouchableLayer;
	private Handler delayHandler;
	private Runnable delayRunnable;
	private Handler cityHandler;
	private Runnable cityRunnable;
	private boolean geocodeRequested = false;
	private boolean addressSelecting;
	private boolean cityCirclePending;
	private boolean cityCircleShown;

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

			subscribeRoutePositions();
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
		if (!LaunchManager.getInstance().hasPendingLaunchAction() && !NewsRouter.getInstance().hasCurrentOrders() && !NewsRouter.getInstance().isRestoringOrder()) {
			LocationProvider locator = LocationProvider.getInstance();

			// initialLoadStarted is never cleared in this class, so the departure-from-position
			// lookup and the location prompt run at most once per activity instance, even though
			// onResume runs many times.
			if (!hasActiveOrder() && canRequestInitialLocation() && !initialLoadStarted) {
				initialLoadStarted = true;
				updateDepartureFromPosition();
				showLocationPrompt();
			} else {
				DataStore.getInstance().log(getClass(), "Initial_load", "coords exists");
				if (!LocationProvider.getInstance().isUsingCityCenter()) {
					if (locator.hasLocation()) {
						Location location = locator.getLastLocation();
						MapGeoPosition position;
						if (location != null) {
							position = new MapGeoPosition(location.getLatitude(), location.getLongitude());
							// The last known location is geocoded only when a city circle is
							// pending or the 2GIS vector map is in use. Otherwise nothing is
							// requested and the map keeps its current position.
							if (cityCirclePending || isDoubleGisVectorMap()) {
								cityCircleShown = true;
								// The pending flag is cleared before geocoding starts, so a later
								// resume does not request the same initial position again.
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
					if (cityCirclePending || isDoubleGisVectorMap()) {
						CityInfo info = CityProvider.getInstance().getCurrentCity();
						if (info != null) {
							CityInfo.CityCircle cityCircle = info.getCityCircle();
							// An absent or invalid city circle leaves the departure untouched, and
							// cityCircleShown stays unchanged.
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
		// The preliminary cost subscription is started only while no city info subscription is
		// held. This avoids stacking a new one on every resume.
		if (cityInfoSubscription == null) {
			subscribePreliminaryCost(0L);
		}
		updateStatusBar(statusBarState);
		lastCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

		if (mainMenu != null && SettingsStore.getInstance().isHintPending()) {
			mainMenu.showPendingHint();
			SettingsStore.getInstance().setHintPending(false);
		}
		if (routeInfo != null) {
			crewTypesSwitch.resetSelection();
		}
		updateBonusesView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		subscribeBonusState();

		scheduleDelayedInit();
		int currentApiVersion = Build.VERSION.SDK_INT;
		if (hasMissingPermissions()) {
			subscribeCostUpdates();
		}

		// Gated to API 25 (N_MR1) and above. Below that, the last history address is not loaded
		// and shortcuts are not updated.
		if (currentApiVersion >= Build.VERSION_CODES.N_MR1) {
			loadLastHistoryAddress();
			updateShortcuts2();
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
		// News opens automatically only when all three hold: there is unread news, today is a show
		// day, and the user is authorized.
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
			// A bus selection is reset to NOTHING_SELECTED only when the selected type is neither
			// bus nor special transport. A null type leaves the menu as it is.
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

		subscribeCrewPairs();
	}

	@Override
	protected void onStop() {
		if (mapView != null) {
			mapView.unsubscribe();
			mapView.stopUpdates();
			mapView.stopLocationTracking();
		}
		if (bonusSubscription != null && !bonusSubscription.isDisposed()) {
			bonusSubscription.dispose();
			// Cleared after the calls, so this block runs at most once per subscription.
			bonusSubscription = null;
		}
		// Map subscriptions and tracking are stopped before super.onStop. They mirror the
		// startUpdates, subscribe and startLocationTracking calls in onStart.
		super.onStop();
	}

	@Override
	public void onRouteTransportSelected() {
		ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
		if (clientInfo != null && clientInfo.isUseRouteTransport()) {
			RouteTransportManager.getInstance().setEnabled(true);
			resetMainMenuState();
			if (mainMenu != null) {
				// Both branches select the route transport crew type. Only an opened menu also
				// shows the route transport panel.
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

	@Override
	public void onOrderCreationStarted() {
		mainMenu.setLoading(true);
		actionButton.setEnabled(false);
	}

	@Override
	public void onMapLongPress(MotionEvent event) {
		// A long press creates a road event only when road events are enabled, the user is
		// authorized, and at least one event type exists. Otherwise the press is ignored.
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

	@Override
	public void onCrewTypesUpdated() {
		updateCrewTypesPanel();
		disposeSubscriptions();
		checkCrewSelection();

		// The bottom panel is shown when forced or when the count is positive. For example, 0 road
		// events plus 0 maps gives GONE, and 2 plus 0 gives VISIBLE.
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
		// The pin check is delayed 500 ms so it runs after the map refresh and camera move have
		// been posted.
		new Handler().postDelayed(this::hidePinIfNeeded, 500L);
	}

	@Override
	protected void onConnectionLost() {
		if (!isOfflineViewShown()) {
			showOfflineView();
		}
	}

	public void onRoadEventsChanged() {
		if (isMainScreenCrewsShown()) {
			// On the main screen a pending geocode is dropped. On the pre-screen the pin is
			// updated after 1750 ms instead.
			geocodeHandler.removeCallbacks(geocodeRunnable);
			if (pinView != null && !pinView.isLifted()) {
				pinView.playDropAnimation(true, this::updateMapPanel);
			}
		} else if (isPreScreenCrewsShown()) {
			new Handler().postDelayed(this::updatePinAfterGeocode, 1750L);
		}
	}

	@Override
	public void onCityDetected(CityInfo cityInfo) {
		// A detected city is applied only outside order creation and only when it differs from the
		// current one. In all other cases it is just stored in the cityInfo field.
		if (!isOrderCreationMode() && isCityChanged(cityInfo)) {
			CityInfo newCityInfo = findMatchingCity(cityInfo);
			CrewTypesProvider.getInstance().beginCityChange();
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
							// The pin shows point 4 while the connection is unavailable and point
							// 0 otherwise. The same rule is repeated in each branch below.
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
			this.cityInfo = cityInfo;
		}

		ListCrewTypes crewTypes = CrewTypesProvider.getInstance().getCrewTypes();
		if (crewTypes != null) {
			List<CrewType> crewTypesList = crewTypes.getCrewTypes();
			// A list with a single crew type that is hidden is selected through
			// selectHiddenCrewType, because the user cannot pick it from the menu.
			if (crewTypesList != null && crewTypesList.size() == 1) {
				CrewType crewType = crewTypesList.get(0);
				if (crewType != null && crewType.isHidden()) {
					CrewTypesProvider.getInstance().selectHiddenCrewType();
				}
			}
		}

		// Any earlier crew type refresh still waiting is removed. Repeated city detections within
		// 150 ms therefore lead to a single refreshCrewTypes call.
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
		// Bus types and a missing selection get no group expansion animation.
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

	@Override
	public void onOrderReset() {
		NewsRouter.getInstance().resetOrder();

		UncreatedOrder uncreatedOrder = NewsRouter.getInstance().getUncreatedOrder();
		if (uncreatedOrder != null) {
			// The reset order departs now, with the time set to the moment of reset, and is saved
			// at once.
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
		// Back button touches and control touches return before any geocoding state changes.
		// Control touches are also never passed on to dispatchMapTouch.
		if (mapTouchableLayer.isBackButtonTouch(event)) {
			onBackPressed();
			return;
		} else if (mapTouchableLayer.isControlTouch(event)) {
			return;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN && !mapTouchableLayer.isDownIgnored()) {
			// A new touch cancels any geocode or pin reset still pending from the previous
			// gesture, so no stale result lands mid-drag.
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
			// Geocoding stays disallowed from finger-down until ACTION_UP sets it back. A
			// cancelled gesture does not re-enable it here.
			GeocodingManager.getInstance().setGeocodingAllowed(false);
			GeocodingManager.getInstance().setPositionConfirmed(false);
			pinView.setGeocodeInProgress(true);
			cancelPendingCallbacks();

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
			} else if (isPreScreenCrewsShown()) {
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
				// The pin is reset 1750 ms after release. The next ACTION_DOWN cancels this if the
				// user touches again before then.
				delayHandler.postDelayed(delayRunnable, 1750);
			} else if (isPreScreenCrewsShown()) {
				// The geocode is reposted 500 ms after release only if startPinMoving set
				// geocodeRequested. Calling removeCallbacks first keeps at most one geocode
				// queued.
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
				// Address selection ends on cancel only when it was started by a drag or while an
				// address is being edited. The flag is cleared first so this runs once.
				if (NewsRouter.getInstance().isAddressEditing() || addressSelecting) {
					addressSelecting = false;
					finishAddressSelection();
				}
			}
		}
		// Cancel events are handled above but never forwarded.
		if (event.getAction() != MotionEvent.ACTION_CANCEL) {
			dispatchMapTouch(event);
		}
	}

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

	public void startPinMoving() {
		List<?> roadEventInfoList = RoadEventsManager.getInstance().getRoadEvents();
		if (roadEventInfoList != null && !roadEventInfoList.isEmpty()) {
			pinView.hideAddressLabel();
		}
		if (isMainScreenCrewsShown() || isPreScreenCrewsShown()) {
			// The menu is hidden only on the first move of a gesture. geocodeRequested then stays
			// true, so later moves skip hiding it.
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

	@Override
	public void onAddressChanged(AddressType positionType, String address) {
		// Only a non-departure address with empty text marks the destination empty. Any departure
		// change clears the flag.
		destinationEmpty = positionType != AddressType.DEPARTURE && TextUtils.isEmpty(address);
	}

	@Override
	public void onMapRefreshRequested() {
		if (mapView != null) {
			mapView.refresh();
		}
	}

	@Override
	public void hideActionButton() {
		actionButton.setVisibility(View.GONE);
	}

	public void selectSpecialTransportOptions() {
		mainMenu.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
		mainMenu.refresh();
	}

}

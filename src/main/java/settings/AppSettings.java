/*
 * A stateless singleton that answers feature checks by querying other singletons at call time.
 * Nothing is cached, so each answer follows the current schedule, connection, location and client
 * info.
 */
package settings;

import clientinfo.ClientInfoProvider;
import location.LocationProvider;
import network.ConnectionChecker;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import schedule.ScheduleManager;
import transport.RouteTransportManager;

/**
 * What the app may do right now, from the company's hours, the network, the location and the
 * client's account.
 */
public class AppSettings {
    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * The device's location is known (found or set by the user).
     */
    public boolean isLocationConfirmed() {
        return LocationProvider.getInstance().isLocationKnown();
    }

    /**
     * Orders can be placed while the company works and the device is online.
     */
    public boolean isOrderingAvailable() {
        // Both conditions must hold: during working hours but offline, the answer is false.
        return ScheduleManager.getInstance().isWorking() && ConnectionChecker.getInstance().isAvailable(true);
    }

    /**
     * Route transport is on for clients whose account uses it.
     */
    public boolean isRouteTransportEnabled() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        // Answers false while the client info has not been loaded yet.
        return info != null && info.isUseRouteTransport();
    }

    /**
     * Transport mode: the client chose route transport instead of a taxi.
     */
    public boolean isTransportModeEnabled() {
        return RouteTransportManager.getInstance().isEnabled();
    }
}

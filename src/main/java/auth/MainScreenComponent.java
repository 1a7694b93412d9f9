/*
 * A holder of package-private fields for the main screen's collaborators, assigned by
 * MainScreenInjector; being package-private, the fields are reachable only from the auth package,
 * and the class has no logic or null checks of its own.
 */
package auth;

import coordinator.Coordinator;
import dependency.NewsDependency;
import handler.EventHandler;
import keeper.Keeper;
import manager.Manager;
import mapper.Mapper;
import presenter.Presenter;
import provider.Provider;
import router.Router;
import state.StateHolder;
import storage.DataStore;

/**
 * Filled by MainScreenInjector.
 */
public class MainScreenComponent {
    StateHolder stateHolder;
    Keeper keeper;
    Presenter presenter;
    Router router;
    NewsDependency newsDependency;
    DataStore dataStore;
    Provider provider;
    Manager manager;
    EventHandler handler;
    Mapper mapper;
    Coordinator coordinator;
}

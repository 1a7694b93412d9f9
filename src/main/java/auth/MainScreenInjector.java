/*
 * Static setters that write the collaborators of a MainScreenComponent straight into its fields,
 * one field per method. The setters are independent: none reads another field, none checks for
 * null, and a repeated call overwrites the earlier value. The caller alone decides which
 * collaborators are set and in which order.
 */
package auth;

import keeper.Keeper;

import presenter.Presenter;

import router.Router;

import dependency.NewsDependency;

import storage.DataStore;

import provider.Provider;

import manager.Manager;

import handler.EventHandler;

import mapper.Mapper;

import state.StateHolder;

import coordinator.Coordinator;

public abstract class MainScreenInjector {
    /**
     * Writes the field directly, so MainScreenComponent's fields must be visible from package auth
     * for this class to compile.
     */
    public static void setStateHolder(MainScreenComponent mainScreenComponent, StateHolder stateHolder) {
        mainScreenComponent.stateHolder = stateHolder;
    }

    public static void setKeeper(MainScreenComponent mainScreenComponent, Keeper keeper) {
        mainScreenComponent.keeper = keeper;
    }

    public static void setPresenter(MainScreenComponent mainScreenComponent, Presenter presenter) {
        mainScreenComponent.presenter = presenter;
    }

    public static void setRouter(MainScreenComponent mainScreenComponent, Router router) {
        mainScreenComponent.router = router;
    }

    public static void setNewsDependency(MainScreenComponent mainScreenComponent, NewsDependency newsDependency) {
        mainScreenComponent.newsDependency = newsDependency;
    }

    public static void setDataStore(MainScreenComponent mainScreenComponent, DataStore dataStore) {
        mainScreenComponent.dataStore = dataStore;
    }

    public static void setProvider(MainScreenComponent mainScreenComponent, Provider provider) {
        mainScreenComponent.provider = provider;
    }

    public static void setManager(MainScreenComponent mainScreenComponent, Manager manager) {
        mainScreenComponent.manager = manager;
    }

    /**
     * The parameter is an EventHandler, although the method and the field are named handler.
     */
    public static void setHandler(MainScreenComponent mainScreenComponent, EventHandler handler) {
        mainScreenComponent.handler = handler;
    }

    public static void setMapper(MainScreenComponent mainScreenComponent, Mapper mapper) {
        mainScreenComponent.mapper = mapper;
    }

    public static void setCoordinator(MainScreenComponent mainScreenComponent, Coordinator coordinator) {
        mainScreenComponent.coordinator = coordinator;
    }
}

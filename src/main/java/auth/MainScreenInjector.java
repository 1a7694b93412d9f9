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

/**
 * Member-injection setters for MainScreenComponent, one field each. Every call overwrites the
 * field, so a second call keeps the last value and null clears it.
 */
public abstract class MainScreenInjector {
    public static void setStateHolder(MainScreenComponent mainScreenComponent, StateHolder stateHolder) {
        mainScreenComponent.stateHolder = stateHolder;
    }

    public static void setKeeper(MainScreenComponent mainScreenComponent, Keeper keeper) {
        mainScreenComponent.keeper = keeper;
    }

    public static void setPresenterC(MainScreenComponent mainScreenComponent, Presenter presenter) {
        mainScreenComponent.presenter = presenter;
    }

    public static void setRouterD(MainScreenComponent mainScreenComponent, Router router) {
        mainScreenComponent.router = router;
    }

    /**
     * The method name says repository, but the field written is newsDependency.
     */
    public static void setRepositoryE(MainScreenComponent mainScreenComponent, NewsDependency newsDependency) {
        mainScreenComponent.newsDependency = newsDependency;
    }

    /**
     * Writes the dataStore field despite the Source name.
     */
    public static void setSourceF(MainScreenComponent mainScreenComponent, DataStore dataStore) {
        mainScreenComponent.dataStore = dataStore;
    }

    public static void setProviderG(MainScreenComponent mainScreenComponent, Provider provider) {
        mainScreenComponent.provider = provider;
    }

    public static void setManagerH(MainScreenComponent mainScreenComponent, Manager managerH) {
        mainScreenComponent.manager = managerH;
    }

    public static void setHandlerI(MainScreenComponent mainScreenComponent, EventHandler handlerI) {
        mainScreenComponent.handler = handlerI;
    }

    public static void setMapperJ(MainScreenComponent mainScreenComponent, Mapper mapperJ) {
        mainScreenComponent.mapper = mapperJ;
    }

    public static void setCoordinatorK(MainScreenComponent mainScreenComponent, Coordinator coordinatorK) {
        mainScreenComponent.coordinator = coordinatorK;
    }
}

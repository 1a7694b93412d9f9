/*
 * Checks that the static setters of AuthActivityFields and MainScreenInjector each write the very
 * object they receive into one matching field of an AuthActivity or a MainScreenComponent. Values
 * travel by index: value i goes to the i-th setter, and the i-th entry of the read-back array is
 * the field it must land in. The whole round runs twice, first with real objects and then with
 * nulls.
 */
package auth;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import coordinator.Coordinator;
import dependency.NewsDependency;
import handler.EventHandler;
import keeper.Keeper;
import manager.Manager;
import mapper.Mapper;
import presenter.Presenter;
import provider.Provider;
import router.Router;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import state.StateHolder;
import storage.DataStore;

@RunWith(RobolectricTestRunner.class)
public class AuthInjectorsTest {
    /**
     * Builds a dynamic proxy whose every call returns null; Proxy accepts only interfaces here, so
     * the two view types passed to it must be interfaces.
     */
    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> null));
    }

    @Test
    public void eachSetterStoresItsValueInItsFieldNullIncluded() {
        AuthActivity activity = new AuthActivity();
        MainScreenComponent c = new MainScreenComponent();
        Object[] values = {stub(AuthActivityView.class), stub(AuthScreen.class), new StateHolder(), new Keeper(),
                new Presenter(), new Router(), new NewsDependency(), new DataStore(), new Provider(), new Manager(),
                new EventHandler(), new Mapper(), new Coordinator()};
        for (boolean withNull : new boolean[] {false, true}) {
            // The second pass uses a fresh all-null array of the same length, so each setter must
            // overwrite the object stored by the first pass; a setter that skipped null would
            // leave it there and fail.
            Object[] v = withNull ? new Object[values.length] : values;
            AuthActivityFields.setActivityView(activity, (AuthActivityView) v[0]);
            AuthActivityFields.setAuthScreen(activity, (AuthScreen) v[1]);
            MainScreenInjector.setStateHolder(c, (StateHolder) v[2]);
            MainScreenInjector.setKeeper(c, (Keeper) v[3]);
            MainScreenInjector.setPresenter(c, (Presenter) v[4]);
            MainScreenInjector.setRouter(c, (Router) v[5]);
            MainScreenInjector.setNewsDependency(c, (NewsDependency) v[6]);
            MainScreenInjector.setDataStore(c, (DataStore) v[7]);
            MainScreenInjector.setProvider(c, (Provider) v[8]);
            MainScreenInjector.setManager(c, (Manager) v[9]);
            MainScreenInjector.setHandler(c, (EventHandler) v[10]);
            MainScreenInjector.setMapper(c, (Mapper) v[11]);
            MainScreenInjector.setCoordinator(c, (Coordinator) v[12]);
            Object[] stored = {activity.activityView, activity.authScreen, c.stateHolder, c.keeper, c.presenter, c.router,
                    c.newsDependency, c.dataStore, c.provider, c.manager, c.handler, c.mapper, c.coordinator};
            for (int i = 0; i < v.length; i++) {
                // assertSame compares identity, so a copy or a wrapper fails; the message names
                // the index, e.g. "field 4" for the presenter.
                assertSame("field " + i, v[i], stored[i]);
            }
        }
    }
}

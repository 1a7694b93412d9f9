/*
 * Checks that the static setters of NewsActivityFields, NewsPresenterFields and NewsScreenInjector
 * each store the very object they receive in the matching field of a NewsActivity, a NewsPresenter
 * or a NewsScreenComponent. Values, setter calls and read-back fields are paired purely by array
 * index, so a new setter needs an entry at the same position in all three places. A second pass
 * with nulls checks that each setter overwrites whatever the first pass stored.
 */
package news;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cache.NewsCache;
import coordinator.Coordinator;
import dependency.NewsDependency;
import handler.EventHandler;
import mapping.NewsMapper;
import routing.NewsRouter;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import source.NewsSource;
import state.StateHolder;
import storage.DataStore;

@RunWith(RobolectricTestRunner.class)
public class NewsInjectorsTest {
    private static <T> T stub(Class<T> type) {
        // Dynamic proxy whose every method returns null; it gives the two interface-typed fields
        // an object without any real view behind it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> null));
    }

    @Test
    public void eachSetterStoresItsValueInItsFieldNullIncluded() {
        NewsActivity activity = new NewsActivity();
        NewsPresenter presenter = new NewsPresenter();
        NewsScreenComponent component = new NewsScreenComponent();
        // Two separate DataStore instances sit at indices 5 and 11, so each identity check passes
        // only if that exact instance reached its own field.
        Object[] values = {stub(NewsView.class), stub(NewsListScreen.class), new StateHolder(), new NewsCache(),
                new NewsSource(), new DataStore(), new NewsMapper(), new NewsRouter(), new EventHandler(), new Coordinator(),
                new NewsDependency(), new DataStore()};
        for (boolean withNull : new boolean[] {false, true}) {
            // The null pass overwrites what the first pass stored; a setter that ignored null
            // would keep the old object and fail the identity check.
            Object[] v = withNull ? new Object[values.length] : values;
            NewsActivityFields.setNewsView(activity, (NewsView) v[0]);
            NewsActivityFields.setNewsListScreen(activity, (NewsListScreen) v[1]);
            NewsPresenterFields.setNewsState(presenter, (StateHolder) v[2]);
            NewsPresenterFields.setNewsCache(presenter, (NewsCache) v[3]);
            NewsPresenterFields.setNewsSource(presenter, (NewsSource) v[4]);
            NewsPresenterFields.setNewsStore(presenter, (DataStore) v[5]);
            NewsPresenterFields.setNewsMapper(presenter, (NewsMapper) v[6]);
            NewsPresenterFields.setNewsRouter(presenter, (NewsRouter) v[7]);
            NewsPresenterFields.setNewsHandler(presenter, (EventHandler) v[8]);
            NewsPresenterFields.setNewsCoordinator(presenter, (Coordinator) v[9]);
            NewsScreenInjector.setNewsDependency(component, (NewsDependency) v[10]);
            NewsScreenInjector.setDataStore(component, (DataStore) v[11]);
            Object[] stored = {activity.newsView, activity.newsListScreen, presenter.state, presenter.cache, presenter.source,
                    presenter.store, presenter.mapper, presenter.router, presenter.handler, presenter.coordinator,
                    component.newsDependency, component.dataStore};
            for (int i = 0; i < v.length; i++) {
                assertSame("field " + i, v[i], stored[i]);
            }
        }
    }
}

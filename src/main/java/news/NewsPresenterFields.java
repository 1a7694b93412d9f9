/*
 * Static setters that inject collaborators into a NewsPresenter by writing its fields directly,
 * with no null checks. A repeated call overwrites the earlier value.
 */
package news;

import cache.NewsCache;

import coordinator.Coordinator;

import handler.EventHandler;

import mapping.NewsMapper;

import routing.NewsRouter;

import source.NewsSource;

import state.StateHolder;

import storage.DataStore;

public abstract class NewsPresenterFields {
    /**
     * Setter names differ from field names: setNewsState writes state, setNewsCache writes cache,
     * and so on, so search for the field name when tracing uses.
     */
    public static void setNewsState(NewsPresenter newsPresenter, StateHolder value) {
        newsPresenter.state = value;
    }

    public static void setNewsCache(NewsPresenter newsPresenter, NewsCache newsCache) {
        newsPresenter.cache = newsCache;
    }

    public static void setNewsSource(NewsPresenter newsPresenter, NewsSource newsSource) {
        newsPresenter.source = newsSource;
    }

    public static void setNewsStore(NewsPresenter newsPresenter, DataStore dataStore) {
        newsPresenter.store = dataStore;
    }

    /**
     * NewsMapper here comes from package mapping; it is a different type from the mapper.Mapper
     * used by MainScreenInjector.
     */
    public static void setNewsMapper(NewsPresenter newsPresenter, NewsMapper value) {
        newsPresenter.mapper = value;
    }

    public static void setNewsRouter(NewsPresenter newsPresenter, NewsRouter newsRouter) {
        newsPresenter.router = newsRouter;
    }

    /**
     * Stores an EventHandler into the handler field.
     */
    public static void setNewsHandler(NewsPresenter newsPresenter, EventHandler value) {
        newsPresenter.handler = value;
    }

    /**
     * Stores a Coordinator into the coordinator field.
     */
    public static void setNewsCoordinator(NewsPresenter newsPresenter, Coordinator coordinator) {
        newsPresenter.coordinator = coordinator;
    }
}

package news;

import cache.NewsCache;

import coordinator.Coordinator;

import handler.EventHandler;

import mapping.NewsMapper;

import routing.NewsRouter;

import source.NewsSource;

import state.StateHolder;

import storage.DataStore;

/**
 * Field setters for NewsPresenter; each overwrites one field.
 */
public abstract class NewsPresenterFields {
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

    public static void setNewsMapper(NewsPresenter newsPresenter, NewsMapper value) {
        newsPresenter.mapper = value;
    }

    public static void setNewsRouter(NewsPresenter newsPresenter, NewsRouter newsRouter) {
        newsPresenter.router = newsRouter;
    }

    /**
     * Stores an EventHandler into the filter field.
     */
    public static void setNewsFilter(NewsPresenter newsPresenter, EventHandler value) {
        newsPresenter.filter = value;
    }

    /**
     * Stores a Coordinator into the logger field; the method name does not match the type.
     */
    public static void setNewsLogger(NewsPresenter newsPresenter, Coordinator coordinator) {
        newsPresenter.logger = coordinator;
    }
}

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
 * Filled by NewsPresenterFields.
 */
public class NewsPresenter {
    StateHolder state;
    NewsCache cache;
    NewsSource source;
    DataStore store;
    NewsMapper mapper;
    NewsRouter router;
    EventHandler filter;
    Coordinator logger;

    public interface NewsCallback {
    }
}

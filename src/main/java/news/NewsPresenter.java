/*
 * Drives one news screen: attach stores the view and list screen and starts a load, the view's
 * refresh callback loads again, and detach disposes the load in flight. Each load takes the list
 * from NewsSource and flags it with NewsMapper against the last-read date. It then shows the list
 * and marks it read in NewsManager.
 */
package news;

import java.util.List;

import cache.NewsCache;
import coordinator.Coordinator;
import handler.EventHandler;
import io.reactivex.disposables.Disposable;
import mapping.NewsMapper;
import routing.NewsRouter;
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView.UnreadType;
import source.NewsSource;
import state.StateHolder;
import storage.DataStore;

/**
 * Filled by NewsPresenterFields. Loads the news into the view and the list, and marks them read.
 */
public class NewsPresenter {
    StateHolder state;
    NewsCache cache;
    NewsSource source;
    DataStore store;
    NewsMapper mapper;
    NewsRouter router;
    EventHandler handler;
    Coordinator coordinator;
    private NewsView view;
    private NewsListScreen listScreen;
    private boolean unreadOnly;
    private Disposable loading;

    public interface NewsCallback {
        /** The user asks to load the news again. */
        void onRefresh();
    }

    /**
     * Shows the tab selectedTab of the news, only the unread ones when unreadOnly.
     */
    public void attach(NewsView view, NewsListScreen listScreen, int selectedTab, boolean unreadOnly) {
        this.view = view;
        this.listScreen = listScreen;
        this.unreadOnly = unreadOnly;
        view.setSelectedTab(selectedTab);
        // A refresh uses the view's refreshing indicator; the first load uses its loading state
        // and the list's loading view.
        view.setNewsCallback(() -> load(true));
        load(false);
    }

    public void detach() {
        if (loading != null) {
            loading.dispose();
        }
    }

    private void load(boolean refreshing) {
        if (refreshing) {
            view.setRefreshing(true);
        } else {
            view.setLoading(true);
            listScreen.showLoading();
        }
        // Read before the new list is marked, so the items shown keep their unread flags on this
        // load and appear read only on the next.
        long lastRead = NewsManager.getInstance().getLastReadDate();
        // Disposing the previous subscription first means only the latest load updates the view.
        detach();
        loading = source.load().subscribe(news -> {
            stopLoading(refreshing);
            show(mapper.map(news, lastRead));
            NewsManager.getInstance().markRead(news);
        }, error -> {
            stopLoading(refreshing);
            // Errors are logged in the data store and nothing is marked read.
            store.logError(error);
            view.showError();
        });
    }

    private void stopLoading(boolean refreshing) {
        if (refreshing) {
            view.setRefreshing(false);
        } else {
            view.setLoading(false);
        }
    }

    private void show(List<NewsItemFlagged> items) {
        int unread = 0;
        for (NewsItemFlagged item : items) {
            // Counts items whose flag is set; that count, and whether it is above 0, go to
            // setUnread.
            unread += item.getFlag() ? 1 : 0;
        }
        view.hideContent();
        listScreen.setVisible(true);
        listScreen.setUnread(unread > 0, unread);
        // Tab 0 lists all news, tab 1 the company's; the company server is the only source.
        listScreen.showItems(items, items, unreadOnly ? UnreadType.UNREAD : UnreadType.ALL, null, NewsCategory.DEFAULT);
        // Emptiness is asked of the list screen after it took the items, so the empty view follows
        // what the list actually holds.
        if (listScreen.isEmpty()) {
            view.showEmpty();
        }
    }
}

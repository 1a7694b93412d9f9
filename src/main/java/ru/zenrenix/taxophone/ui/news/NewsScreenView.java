/*
 * Stacks a progress bar, a status line and the news list, and switches which of them shows as the
 * presenter calls the NewsView methods. A tap on the status line calls the presenter's callback,
 * set by setNewsCallback, to reload. setLoading and showStatus hide the content first, while
 * setRefreshing only toggles the progress bar and leaves the content as it is.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import news.NewsCategory;
import news.NewsPresenter;
import news.NewsView;
import routing.NewsRouter;
import ru.zenrenix.taxophone.R;

/**
 * The news screen: a progress bar, a status text (no news, or an error a tap retries) and the list.
 */
public class NewsScreenView extends LinearLayout implements NewsView {
    private final ProgressBar progress;
    private final TextView status;
    private final NewsListWrapperView list;
    private final NewsRouter newsRouter = new NewsRouter();
    private NewsPresenter.NewsCallback callback;

    public NewsScreenView(Context context, NewsListWrapperView list) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(32, 16, 32, 16);
        progress = new ProgressBar(context);
        status = new TextView(context);
        status.setOnClickListener(v -> refresh());
        this.list = list;
        addView(progress);
        addView(status);
        addView(list);
        // Leaves only the progress bar visible until the presenter reports a state.
        hideContent();
    }

    @Override
    public NewsRouter getNewsRouter() {
        return newsRouter;
    }

    @Override
    public void refresh() {
        // setNewsCallback must have run first; callback is null until then.
        callback.onRefresh();
    }

    @Override
    public void showCategory(NewsCategory newsCategory) {
        // The category's declaration order picks the tab: the first constant opens tab 0, the
        // second tab 1.
        setSelectedTab(newsCategory.ordinal());
    }

    @Override
    public void setSelectedTab(int pos) {
        list.setSelectedTab(pos);
    }

    @Override
    public void setNewsCallback(NewsPresenter.NewsCallback callback) {
        this.callback = callback;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.news_title);
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        progress.setVisibility(isRefreshing ? VISIBLE : GONE);
    }

    /** Loading also hides what was shown. */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            hideContent();
        }
        progress.setVisibility(isLoading ? VISIBLE : GONE);
    }

    @Override
    public void showError() {
        showStatus(R.string.news_error);
    }

    @Override
    public void showEmpty() {
        showStatus(R.string.news_empty);
    }

    @Override
    public void hideContent() {
        status.setVisibility(GONE);
        list.setVisibility(GONE);
    }

    private void showStatus(int text) {
        // Hides the list as well, so the status line is the only content shown.
        hideContent();
        status.setText(text);
        status.setVisibility(VISIBLE);
    }
}

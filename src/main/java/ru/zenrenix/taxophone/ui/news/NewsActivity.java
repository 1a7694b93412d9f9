/*
 * Builds the news screen in code and hands it to a NewsPresenter. start packs four options into
 * the Intent, and onCreate reads them back and creates the list and screen views. onCreate then
 * fills the activity's view fields and the presenter's dependencies through the Fields helpers,
 * and attaches the presenter. onDestroy detaches it again.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mapping.NewsMapper;
import news.NewsActivityFields;
import news.NewsListScreen;
import news.NewsPresenter;
import news.NewsPresenterFields;
import news.NewsView;

import ru.zenrenix.taxophone.R;
import source.NewsSource;
import storage.DataStore;

/**
 * Filled by NewsActivityFields.
 */
public class NewsActivity extends AppCompatActivity {
    private static final String EXTRA_AUTO_OPENED = "auto_opened";
    private static final String EXTRA_SELECTED_TAB = "selected_tab";
    private static final String EXTRA_NEWS_ID = "news_id";
    private static final String EXTRA_UNREAD_ONLY = "unread_only";
    public NewsView newsView;
    public NewsListScreen newsListScreen;
    /**
     * True when the app opened the news by itself rather than on the user's request.
     */
    boolean autoOpened;
    int selectedTab;
    /**
     * The news item to open, or -1 for none.
     */
    int newsId;
    boolean unreadOnly;
    private final NewsPresenter presenter = new NewsPresenter();

    public static void start(Context context, boolean autoOpened, int selectedTab, int newsId, boolean unreadOnly) {
        context.startActivity(new Intent(context, NewsActivity.class)
                .putExtra(EXTRA_AUTO_OPENED, autoOpened)
                .putExtra(EXTRA_SELECTED_TAB, selectedTab)
                .putExtra(EXTRA_NEWS_ID, newsId)
                .putExtra(EXTRA_UNREAD_ONLY, unreadOnly));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.news_title);
        autoOpened = getIntent().getBooleanExtra(EXTRA_AUTO_OPENED, false);
        // Missing extras fall back to tab 0, no news item (-1) and all news, so a launch without
        // start still has defined values.
        selectedTab = getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0);
        newsId = getIntent().getIntExtra(EXTRA_NEWS_ID, -1);
        unreadOnly = getIntent().getBooleanExtra(EXTRA_UNREAD_ONLY, false);
        NewsListWrapperView list = new NewsListWrapperView(this);
        NewsScreenView view = new NewsScreenView(this, list);
        setContentView(view);
        // These two calls fill newsView and newsListScreen, which attach reads below, so they must
        // come before it.
        NewsActivityFields.setNewsView(this, view);
        NewsActivityFields.setNewsListScreen(this, list);
        // The presenter is created with the field but gets its source, mapper and store only here,
        // so these lines have to stay ahead of attach.
        NewsPresenterFields.setNewsSource(presenter, new NewsSource());
        NewsPresenterFields.setNewsMapper(presenter, new NewsMapper());
        NewsPresenterFields.setNewsStore(presenter, DataStore.getInstance());
        presenter.attach(newsView, newsListScreen, selectedTab, unreadOnly);
    }

    @Override
    protected void onDestroy() {
        // detach pairs with the attach in onCreate and runs before super.onDestroy, while the
        // activity is still fully alive.
        presenter.detach();
        super.onDestroy();
    }
}

package news;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public abstract class NewsActivityFields {
    /**
     * Despite its name, this sets the newsView field, not a presenter.
     */
    public static void setNewsPresenter(NewsActivity newsActivity, NewsView value) {
        newsActivity.newsView = value;
    }

    public static void setNewsListScreen(NewsActivity newsActivity, NewsListScreen value) {
        newsActivity.newsListScreen = value;
    }
}

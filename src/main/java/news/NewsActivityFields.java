/*
 * Static setters that write NewsActivity's newsView and newsListScreen fields directly, storing
 * each value as given.
 */
package news;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public abstract class NewsActivityFields {
    public static void setNewsView(NewsActivity newsActivity, NewsView value) {
        newsActivity.newsView = value;
    }

    public static void setNewsListScreen(NewsActivity newsActivity, NewsListScreen value) {
        newsActivity.newsListScreen = value;
    }
}

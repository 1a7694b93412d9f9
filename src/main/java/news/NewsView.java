/*
 * Describes the news screen view: loading, refreshing, error and empty states, category and tab
 * selection, and its title, router and callback.
 */
package news;

import base.BaseView;

import routing.NewsRouter;

public interface NewsView extends BaseView {
    NewsRouter getNewsRouter();
    void refresh();
    void showCategory(NewsCategory newsCategory);
    void setSelectedTab(int pos);
    void setNewsCallback(NewsPresenter.NewsCallback callback);
    String getTitle();
    void setRefreshing(boolean isRefreshing);
    void setLoading(boolean isLoading);
    void showError();
    void showEmpty();
    void hideContent();
}

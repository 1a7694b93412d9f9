/*
 * Describes the news list view: it shows loading, items, details and a confirmation, tracks the
 * selected tab and unread state, and configures the top bar.
 */
package news;

import callbacks.AuthCallback;
import callbacks.AuthMethod;

import java.util.List;

import base.TopBarState;

import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface NewsListScreen {
    boolean isEmpty();
    void showLoading();
    void showDetails(AuthCallback callback);
    void setSelectedTab(int pos);
    void setVisible(boolean visible);
    void setUnread(boolean hasUnread, long unreadCount);
    void setTopBar(TopBarView topBar, TopBarState topBarState, String title, boolean showBack);
    /**
     * news and companyNews are raw Lists, so their element types are not checked at compile time.
     */
    void showItems(List news, List companyNews, NewsListWrapperView.UnreadType unreadType, AuthMethod authMethod, NewsCategory category);
    boolean hasItems();
    void showConfirm(boolean showAuth, AuthCallback callback);
}

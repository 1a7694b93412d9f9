package news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public final class NewsItemFlagged extends NewsItem {
    private boolean flag;
    /**
     * unread becomes flag and is not passed to super; the other arguments are forwarded in order.
     */
    public NewsItemFlagged(Long id, String title, String text, Date date, String imageUrl, boolean isRead, String link, boolean unread, Date endDate, Integer type) {
        super(id, title, text, date, imageUrl, isRead, link, endDate, type);
        this.flag = unread;
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void setFlag(boolean unread) {
        this.flag = unread;
    }
}

package news;

import java.util.Date;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public final class NewsItemFlagged extends NewsItem {
    private boolean flag;
    /**
     * z becomes flag and is not passed to super; the other arguments are forwarded in order.
     */
    public NewsItemFlagged(Long l, String str, String str2, Date date, String str3, boolean isRead, String str4, boolean z, Date date2, Integer num) {
        super(l, str, str2, date, str3, isRead, str4, date2, num);
        this.flag = z;
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void setFlag(boolean z) {
        this.flag = z;
    }
}

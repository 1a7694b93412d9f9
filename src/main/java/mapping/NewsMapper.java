/*
 * Converts server news into flagged list items in the server's order, comparing each item's date
 * with the last-read date.
 */
package mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import news.NewsItemFlagged;
import server.CompanyServer;

/**
 * Turns the server's news into the items the news list shows.
 */
public class NewsMapper {
    /**
     * An item is flagged unread when it is newer than lastReadDate.
     */
    public List<NewsItemFlagged> map(List<CompanyServer.News> news, long lastReadDate) {
        List<NewsItemFlagged> items = new ArrayList<>();
        for (CompanyServer.News n : news) {
            // Strictly newer: with lastReadDate 300, an item dated 300 counts as read and one
            // dated 301 as unread.
            boolean unread = n.date > lastReadDate;
            // The server date is passed to Date as milliseconds.
            items.add(new NewsItemFlagged(n.id, n.title, n.text, new Date(n.date), null, !unread, null, unread, null, null));
        }
        return items;
    }
}

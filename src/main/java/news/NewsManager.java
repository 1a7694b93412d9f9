/*
 * Counts and tracks read news against a single date held in one lazily created instance. The check
 * methods ask CompanyServer for its list on every call and compare dates, and markRead moves the
 * date forward. The date lives only in this field, so it starts at 0 with each new instance.
 */
package news;

import java.util.List;

import server.CompanyServer;

/**
 * The taxi company's news for its clients, from the company server.
 */
public class NewsManager {
    private static NewsManager instance;

    /** The date of the newest news item the client has read; 0 while none was read. */
    private long lastReadDate;

    public static synchronized NewsManager getInstance() {
        if (instance == null) {
            instance = new NewsManager();
        }
        return instance;
    }

    /**
     * The server lists a news item newer than the last one read.
     */
    public boolean hasUnreadNews() {
        for (CompanyServer.News news : CompanyServer.getInstance().news()) {
            if (news.date > lastReadDate) {
                return true;
            }
        }
        return false;
    }

    public long getLastReadDate() {
        return lastReadDate;
    }

    /**
     * The client has read these news items: the newest of them is the last one read.
     */
    public void markRead(List<CompanyServer.News> news) {
        for (CompanyServer.News item : news) {
            // Taking the maximum means an older batch never moves the date back: dates 100, 300,
            // 200 leave 300, and an empty list leaves it unchanged.
            lastReadDate = Math.max(lastReadDate, item.date);
        }
    }

    /**
     * How many news items the server lists that are newer than the last one read.
     */
    public int getUnreadCount() {
        int count = 0;
        for (CompanyServer.News news : CompanyServer.getInstance().news()) {
            if (news.date > lastReadDate) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Maps a session token to an unread-news count through one lazily created instance, leaving the
 * counting to NewsManager.
 */
package ke;

import news.NewsManager;

/**
 * Turns a session into the number of company news waiting for it.
 */
public class Converter {
    private static Converter instance;

    public static synchronized Converter getInstance() {
        if (instance == null) {
            instance = new Converter();
        }
        return instance;
    }

    /**
     * The number of unread company news for the session with this token: 0 without a session
     * (a null or empty token), otherwise NewsManager's count of unread news.
     */
    public long countFor(String token) {
        if (token == null || token.isEmpty()) {
            return 0;
        }
        // Every non-empty token gets the same count, since the token is only checked for presence;
        // "a" and "b" both give NewsManager's current total.
        return NewsManager.getInstance().getUnreadCount();
    }
}

/*
 * Carries one news entry as public final fields, all set once by the constructor and never changed
 * afterwards. The id, the two dates and the type are object types and may be null, while isRead is
 * a primitive and always has a value.
 */
package ru.zenrenix.taxophone.provider.news_provider.models;

import java.util.Date;

/**
 * One news entry. Only isRead is named by its callers; the other names say what a news entry
 * carries at that place.
 */
public class NewsItem {
    public final Long id;
    public final String title;
    public final String text;
    public final Date date;
    public final String imageUrl;
    public final boolean isRead;
    public final String link;
    public final Date endDate;
    public final Integer type;

    public NewsItem(Long id, String title, String text, Date date, String imageUrl, boolean isRead, String link, Date endDate, Integer type) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
        this.imageUrl = imageUrl;
        this.isRead = isRead;
        this.link = link;
        this.endDate = endDate;
        this.type = type;
    }
}

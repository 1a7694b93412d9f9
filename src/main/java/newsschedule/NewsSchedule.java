/*
 * Keeps one process-wide day stamp, so the first check on each calendar day returns true and every
 * later check that day returns false.
 */
package newsschedule;

import java.util.Calendar;
import java.util.Date;

/**
 * On which days news opens by itself: at most once a day (the day it was last opened is kept).
 */
public class NewsSchedule {
    private static NewsSchedule instance;

    /** The day (year * 1000 + day of year) news was last opened by itself, 0 for never. */
    private int lastShowDay;

    public static synchronized NewsSchedule getInstance() {
        if (instance == null) {
            instance = new NewsSchedule();
        }
        return instance;
    }

    /**
     * True when news has not opened by itself on the day of {@code date}; the day then counts as
     * shown.
     */
    public synchronized boolean isShowDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Day 65 of a year Y gives Y*1000+65; the day of year never exceeds 366, so stamps compare
        // equal only for the same year and day.
        int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        if (day == lastShowDay) {
            return false;
        }
        // Recording before returning true makes the check itself use up the day.
        lastShowDay = day;
        return true;
    }
}

/*
 * A process-wide singleton that checks a time of day against a fixed open–close window measured in
 * minutes since midnight.
 */
package schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * The taxi company's working hours, as minutes of the day [open, close). The company works round
 * the clock unless its hours say otherwise.
 */
public class ScheduleManager {
    /**
     * 1440, the exclusive upper bound for a minute-of-day value.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;
    private static ScheduleManager instance;

    /**
     * Both bounds are fixed at construction, so isLoaded() and isWorkingAt() depend only on these
     * two constants.
     */
    private final int openMinute = 0;
    private final int closeMinute = MINUTES_PER_DAY;

    public static synchronized ScheduleManager getInstance() {
        if (instance == null) {
            instance = new ScheduleManager();
        }
        return instance;
    }

    /**
     * Whether the hours are known.
     */
    public boolean isLoaded() {
        return closeMinute > openMinute;
    }

    public boolean isWorking() {
        return isWorkingAt(new Date());
    }

    public boolean isWorkingAt(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Uses the device's default time zone. For example, 14:30 gives 14 × 60 + 30 = 870, which
        // lies within [0, 1440).
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        return minute >= openMinute && minute < closeMinute;
    }
}

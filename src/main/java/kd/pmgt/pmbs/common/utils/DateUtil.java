/*
 * Date helpers of the ledgers: today, a comparison by calendar day and the short date text.
 */
package kd.pmgt.pmbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String SHORT_DATE = "yyyy-MM-dd";

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Compares the calendar days of two dates, ignoring the time of day: negative when the first
     * day is before the second, 0 on the same day, positive after.
     */
    public static int compareByDay(Date first, Date second) {
        return formatShortDate(first).compareTo(formatShortDate(second));
    }

    public static String formatShortDate(Date date) {
        return new SimpleDateFormat(SHORT_DATE).format(date);
    }
}

/*
 * Holds one Gregorian date in a cleared Calendar and exposes its fields. MIN_YEAR anchors the
 * calendar's page numbering.
 */
package solrovan.com.tab2.Rili;

import java.util.Calendar;

/**
 * 日历中的一天（公历）；每个日期格子的 tag。
 */
public class LunarCalendar {
    // 日历翻页的第一年：页码从这一年的一月算起
    private static final int MIN_YEAR = 1900;

    private final Calendar gregorian = Calendar.getInstance();

    public LunarCalendar(int year, int month, int day) {
        // Clearing first leaves the time fields at zero, so only the year, the 0-based month and
        // the day define the date.
        gregorian.clear();
        gregorian.set(year, month, day);
    }

    public static int getMinYear() {
        return MIN_YEAR;
    }

    public int getGregorianDate(int calendarField) {
        return gregorian.get(calendarField);
    }
}

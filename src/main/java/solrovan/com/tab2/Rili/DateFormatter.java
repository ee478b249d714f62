/*
 * Builds a Chinese full-date label from a LunarCalendar's Gregorian fields; the Resources argument
 * is not used.
 */
package solrovan.com.tab2.Rili;

import android.content.res.Resources;

import java.util.Calendar;

/**
 * 日期的显示文字，如 "2026年12月17日 星期四"。
 */
public class DateFormatter {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    public DateFormatter(Resources resources) {
    }

    public String getFullDateInfo(LunarCalendar lc) {
        // MONTH is 0-based, hence the +1. DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 to
        // index WEEK.
        return lc.getGregorianDate(Calendar.YEAR) + "年" + (lc.getGregorianDate(Calendar.MONTH) + 1) + "月"
                + lc.getGregorianDate(Calendar.DAY_OF_MONTH) + "日 星期"
                + WEEK[lc.getGregorianDate(Calendar.DAY_OF_WEEK) - 1];
    }
}

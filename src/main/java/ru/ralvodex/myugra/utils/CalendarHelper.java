package ru.ralvodex.myugra.utils;

import android.text.TextUtils;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Conversions between java.util.Date, date4j DateTime and strings. All of them work in the
 * device's default time zone, the zone in which JsonCatalogParser reads the server's dates, and
 * format with Locale.US so digits stay ASCII.
 *
 * Patterns the callers use: "yyyy-MM-dd'T'HH:mm:ss" (exchanged with the server, local time, no
 * zone), "dd.MM.yyyy" and "HH:mm" (shown in forms, stored birth date), "dd-MM-yyyy" (analytics).
 *
 * withTime: when false, only the calendar day is kept (time 00:00:00, nanoseconds 0, the form the
 * calendar grid uses, so such DateTimes equal the grid's cells); when true, hours, minutes and
 * seconds are kept too.
 */
public final class CalendarHelper {

    private CalendarHelper() {
    }

    public static DateTime convertDateToDateTime(Date date, boolean withTime) {
        if (date == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months run 0 to 11, DateTime months 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DateTime result;
        if (withTime) {
            result = new DateTime(year, month, day, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), null);
        } else {
            result = new DateTime(year, month, day, 0, 0, 0, 0);
        }
        return result;
    }

    /**
     * Missing DateTime fields count as their lowest value (year 1970, month and day 1, time 0).
     */
    public static Date convertDateTimeToDate(DateTime dateTime, boolean withTime) {
        if (dateTime == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(valueOr(dateTime.getYear(), 1970), valueOr(dateTime.getMonth(), 1) - 1,
                valueOr(dateTime.getDay(), 1));
        if (withTime) {
            calendar.set(Calendar.HOUR_OF_DAY, valueOr(dateTime.getHour(), 0));
            calendar.set(Calendar.MINUTE, valueOr(dateTime.getMinute(), 0));
            calendar.set(Calendar.SECOND, valueOr(dateTime.getSecond(), 0));
        }
        return calendar.getTime();
    }

    /**
     * Keeps the time fields the DateTime has.
     */
    public static Date convertDateTimeToDate(DateTime dateTime) {
        return convertDateTimeToDate(dateTime, true);
    }

    /**
     * Null for a null date.
     */
    public static String getStringFromDate(Date date, String format) {
        if (date == null) {
            return null;
        }
        return createFormat(format).format(date);
    }

    /**
     * Null for a null dateTime.
     */
    public static String getStringFromDateTime(DateTime dateTime, String format, boolean withTime) {
        return getStringFromDate(convertDateTimeToDate(dateTime, withTime), format);
    }

    /**
     * @throws ParseException when the start of the string does not fit the pattern
     */
    public static Date getDateFromString(String source, String format) throws ParseException {
        if (source == null) {
            throw new ParseException("null date string", 0);
        }
        return createFormat(format).parse(source);
    }

    /**
     * Null for an empty or unparsable string.
     */
    public static DateTime getDateTimeFromString(String source, String format, boolean withTime) {
        DateTime result = null;
        if (!TextUtils.isEmpty(source)) {
            try {
                result = convertDateToDateTime(getDateFromString(source, format), withTime);
            } catch (ParseException e) {
                Debug.logMessage(CalendarHelper.class, "cannot parse \"" + source + "\" as " + format);
            }
        }
        return result;
    }

    /**
     * The days of the given month filled out to whole weeks: the grid starts on startDayOfWeek
     * (date4j numbering: 1 Sunday, 2 Monday, ... 7 Saturday) on or before the 1st and ends on the
     * last day of the week holding the month's last day. With sixWeeksInCalendar the grid is always
     * 6 weeks (42 days) long, padded with days of the next month. All days are at 00:00:00.
     *
     * @param month 1-12
     */
    public static ArrayList<DateTime> getFullWeeks(int month, int year, int startDayOfWeek,
                                                   boolean sixWeeksInCalendar) {
        ArrayList<DateTime> result = new ArrayList<DateTime>();

        DateTime firstOfMonth = new DateTime(year, month, 1, 0, 0, 0, 0);
        int daysBefore = (firstOfMonth.getWeekDay() - startDayOfWeek + 7) % 7;
        int daysInMonth = firstOfMonth.getNumDaysInMonth();
        int count = daysBefore + daysInMonth;
        // round up to whole weeks
        count = ((count + 6) / 7) * 7;
        if (sixWeeksInCalendar) {
            count = 6 * 7;
        }

        DateTime day = firstOfMonth.minusDays(daysBefore);
        for (int i = 0; i < count; i++) {
            result.add(day);
            day = day.plusDays(1);
        }
        return result;
    }

    private static SimpleDateFormat createFormat(String format) {
        // A fresh formatter each call: SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(format, Locale.US);
    }

    private static int valueOr(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }
}

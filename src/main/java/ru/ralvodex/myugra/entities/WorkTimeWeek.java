/*
 * Maps Calendar day-of-week constants to WorkTimeInterval entries for a week and answers two
 * questions: is the place open now, and what does the week's schedule read as text. The open check
 * takes the current weekday and time in AppUtils.TIMEZONE_HM, looks up that day's interval and
 * compares hours against its UTC time of day. When that passes, it rules out the lunch interval to
 * the minute. The text builder walks the days Monday to Sunday and skips days with no entry or
 * empty text. The map is the only state; it is written to a Parcel as a map, and clone copies each
 * interval.
 */
package ru.ralvodex.myugra.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Класс для хранения информации вр-и для недели целиком по дням.
 * Позволяет получать представление вр-и для всех 7 дней,
 * а также для определённого дня (конкретное вр-я дня)
 * Дни недели могут и отсутствовать при этом вернётся null 
 *
 */
@SuppressLint("UseSparseArrays")
public class WorkTimeWeek implements Parcelable, Cloneable {
    
    private static final String sDayTimeInfoFormat = "%s: %s\n";

    /**
     * These are the display order, Monday first. The values are Calendar constants (SUNDAY is 1
     * through SATURDAY 7), used both as map keys and, minus one, as indexes into the day-name
     * array.
     */
    public static final int[] DAYS_OF_WEEK = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY  };

    /**
     * Keyed by Calendar day constants; a day with no key has no schedule, and getWorkTime returns
     * null for it.
     */
    private final Map<Integer, WorkTimeInterval> mDaysTime = new HashMap<Integer, WorkTimeInterval>();


    public void addWorkTime(int dayOfWeek, WorkTimeInterval workTime) {
        // A later call for the same day replaces the earlier interval.
        mDaysTime.put(dayOfWeek, workTime);
    }

    public void addAllWorkTimes(Map<Integer, WorkTimeInterval> workTimes) {
        mDaysTime.putAll(workTimes);
    }

    public boolean hasWorkTimesInfo() {
        // This is true once any day has been added, even if that day's interval gives no text.
        return !mDaysTime.isEmpty() && !mDaysTime.keySet().isEmpty();
    }

    public WorkTimeInterval getWorkTime(int dayOfWeek) {
        return mDaysTime.get(dayOfWeek);
    }
    
    public String getIfOpenNowString(Context context, WorkTimeInterval lunchTime) {
        boolean isOpened = checkIfOpenNow(lunchTime);
        return context.getString(isOpened ? R.string.work_time_opened : R.string.work_time_closed);
    }
    
    /**
     * Проверить, открыта ли организация сейчас, соответственно сейчасшнему с учётом часового пояса времени.
     * Учитывается обеденный перерыв.
     * @param lunchTime время обеденного перерыва, либо null если не учитывается
     * @return true если сейчас открыта, иначе false
     */
    public boolean checkIfOpenNow(WorkTimeInterval lunchTime) {
        // The weekday and hour come from TIMEZONE_HM, not from the device zone.
        Calendar currentCalendar = new GregorianCalendar(AppUtils.TIMEZONE_HM);
        // DAY_OF_WEEK yields the same constants used as map keys, so the lookup is direct; a day
        // with no entry counts as closed.
        int dayOfWeekIndex = currentCalendar.get(Calendar.DAY_OF_WEEK);
        WorkTimeInterval todayWorkTime = getWorkTime(dayOfWeekIndex);
        boolean result;
        if (todayWorkTime == null) {
            result = false;
        } else {
            // A full-day schedule skips both the hour check and the lunch check, so lunch never
            // closes it.
            if (todayWorkTime.isFullTime) {
                result = true;
            } else {
                result = checkIfInInterval(currentCalendar, todayWorkTime, true);
                // Lunch is checked only when already inside working hours. Passing false inverts
                // the test, so a time inside lunch yields closed.
                if (result && lunchTime != null) {
                    result = checkIfInInterval(currentCalendar, lunchTime, false);
                }
            }
        }
        return result;
    }

    /**
     * Проверить, находится ли текущее время в указанном интервале
     * @param current текущее время
     * @param needBeInside true - время должно быть внутри интервала, false - вне его
     * @return выполняется ли условие для текущего часа
     */
    private boolean checkIfInInterval(Calendar current, WorkTimeInterval workTime, boolean needBeInside) {
        // For the work day only whole hours are compared and minutes are ignored. For 09:00-18:00,
        // 18:45 has hour 18 and counts as inside.
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        // Stored intervals are read back in UTC to get the same time of day they were formatted
        // with.
        Calendar startCalendar = createCalendarUTC(workTime.startTimeMsUTC);
        int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        Calendar endCalendar = createCalendarUTC(workTime.endTimeMsUTC);
        int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
        // An end hour below the start hour means the interval runs past midnight, e.g.
        // 20:00–02:00.
        boolean endInNextDay = (endHour < startHour);
        boolean result;
        if (needBeInside) {
            // For 09–18, hour 18 is inside and 19 is outside. For 20–02 the first clause can never
            // hold, so the second decides: hour 23 (≥20) and hour 1 (≤2) are inside, hour 10 is
            // outside.
            result = (currentHour >= startHour && currentHour <= endHour)
                    || (endInNextDay && (currentHour >= startHour || currentHour <= endHour));
        } else {
            // Lunch is compared to the minute: the start counts as inside, the end as outside.
            int currentMinutes = currentHour * 60 + current.get(Calendar.MINUTE);
            int startMinutes = startHour * 60 + startCalendar.get(Calendar.MINUTE);
            int endMinutes = endHour * 60 + endCalendar.get(Calendar.MINUTE);
            // For lunch 13:00–14:00 the bounds are 780–840 minutes. At 13:00, 780 is inside lunch,
            // so the result is false. At 14:00, 840 is not below 840, so the result is true.
            result = !((currentMinutes >= startMinutes) && (currentMinutes < endMinutes));
        }
        return result;
    }

    /**
     * Returns a calendar whose fields show timeMs as UTC time of day.
     */
    private static Calendar createCalendarUTC(long timeMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(AppUtils.TIMEZONE_UTC);
        c.setTimeInMillis(timeMs);
        return c;
    }

    public String getAllWeekWorkTime(Context context, WorkTimeInterval lunchTime) {
        StringBuilder sb = new StringBuilder();
        // The array is indexed by Calendar constant minus one. It therefore needs at least seven
        // names in Calendar order, starting with Sunday.
        String[] readableDays = context.getResources().getStringArray(R.array.work_time_days);
        for (int day : DAYS_OF_WEEK) {
            WorkTimeInterval dayTime = getWorkTime(day);
            // MONDAY is 2, so it reads index 1.
            String dayValue = readableDays[day - 1];
            addWorkTimeDayString(dayValue, dayTime, sb, context);
        }
        // The lunch line follows a blank line and uses the lunch label in place of a day name.
        if (lunchTime != null) {
            sb.append("\n");
            String lunchKey = context.getString(R.string.lunch);
            addWorkTimeDayString(lunchKey, lunchTime, sb, context);
        }
        return sb.toString();
    }

    private void addWorkTimeDayString(String day, WorkTimeInterval dayTime,
            StringBuilder sb, Context context) {
        if (dayTime != null) {
            String dayTimeString = dayTime.getWorkTimeDayString(context);
            if (!AppUtils.isStringEmpty(dayTimeString)) {
                // Each entry becomes "<day>: 09:00 - 18:00" followed by a newline.
                String formattedTime = String.format(sDayTimeInfoFormat, day, dayTimeString);
                sb.append(formattedTime);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + "[" +
                "mDaysTime=" + mDaysTime +
                "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash follows the map's contents, so maps that are equal under equals hash equally.
        result = prime * result + ((mDaysTime == null) ? 0 : mDaysTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof WorkTimeWeek) {
            WorkTimeWeek other = (WorkTimeWeek) obj;
            result = mDaysTime.equals(other.mDaysTime);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeMap records keys and values with their types, so the reader needs a class loader
        // that can load WorkTimeInterval.
        dest.writeMap(mDaysTime);
    }

    private static class WorkTimeWeekParcelableCreator implements Creator<WorkTimeWeek> {
        
        @Override
        public WorkTimeWeek createFromParcel(Parcel source) {
            // The creator's own class loader is used because it can load app classes, which
            // readHashMap needs to rebuild WorkTimeInterval values.
            ClassLoader loader = getClass().getClassLoader();
            WorkTimeWeek result = new WorkTimeWeek();
            result.mDaysTime.putAll(source.readHashMap(loader));
            return result;
        }

        @Override
        public WorkTimeWeek[] newArray(int size) {
            return new WorkTimeWeek[size];
        }

    }

    public static final Creator<WorkTimeWeek> CREATOR = new WorkTimeWeekParcelableCreator();

    @Override
    public WorkTimeWeek clone() {
        WorkTimeWeek other = new WorkTimeWeek();
        // Each interval is cloned, so changing the copy's intervals leaves the original's
        // untouched.
        for (Integer dayOfWeek : mDaysTime.keySet()) {
            WorkTimeInterval workTimeDay = mDaysTime.get(dayOfWeek).clone();
            other.mDaysTime.put(dayOfWeek, workTimeDay);
        }
        return other;
    }

}

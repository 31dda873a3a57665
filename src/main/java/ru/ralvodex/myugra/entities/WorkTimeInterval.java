/*
 * Holds one opening interval, either a whole-day flag or a start and end time in milliseconds, and
 * turns it into display text. The seconds constructor converts positive inputs to milliseconds and
 * leaves other inputs at zero. A zero on either end makes the text method return null unless the
 * whole-day flag is set. Times are formatted as hour of day in UTC, so only the time-of-day part
 * of the stored instant shows. Instances pass through a Parcel as an int flag and two longs, and
 * clone copies the three fields.
 */
package ru.ralvodex.myugra.entities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Класс для хранения информации о рабочем времени в конкретный день недели
 * либо об обеденном перерыве.
 * Время представляется как момент UTC в мс от начала эпохи.
 */
public class WorkTimeInterval implements Parcelable, Cloneable {

    /**
     * Pattern letter "k" is the 1–24 hour field, so midnight prints as 24:00 rather than 00:00.
     */
    private static final String sDateFormat = "kk:mm";

    private static final String sTimesInfoFormat = "%s - %s";

    private static final int sFullTimeRes = R.string.work_time_fullday;

    public boolean isFullTime;

    public long startTimeMsUTC;

    public long endTimeMsUTC;


    public WorkTimeInterval() {
    }

    /**
     * Inputs are seconds, and each positive one is multiplied by 1000. For example, 32400 becomes
     * 32400000, which formats as 09:00 UTC. Zero or negative inputs leave the field at 0, and a
     * null flag means not full-day.
     */
    public WorkTimeInterval(Boolean fullTime, long startTimeSec, long endTimeSec) {
        isFullTime = (fullTime == null) ? false : fullTime;
        if (startTimeSec > 0) {
            startTimeMsUTC = startTimeSec * 1000;
        }
        if (endTimeSec > 0) {
            endTimeMsUTC = endTimeSec * 1000;
        }
    }

    /**
     * Получить строку представления рабочего времени этого дня
     * @param context для получения строк res
     * @return строка рабочего времени либо null, если время не задано
     */
    public String getWorkTimeDayString(Context context) {
        String result = null;
        if (isFullTime) {
            result = context.getString(sFullTimeRes);
        } else {
            // A value of 0 on either end means the time is not set, so the result stays null.
            if (startTimeMsUTC > 0 && endTimeMsUTC > 0) {
                result = String.format(sTimesInfoFormat, getHoursFromDate(startTimeMsUTC), getHoursFromDate(endTimeMsUTC));
            }
        }
        return result;
    }

    /**
     * Получить строку отформатированное время по формату kk:mm
     * @param timeInMs время в мс (UTC)
     * @return строка с отфарматированным временем
     */
    @SuppressLint("SimpleDateFormat")
    private String getHoursFromDate(long timeInMs) {
        Date dateFromMs = new Date(timeInMs);
        SimpleDateFormat formatter = new SimpleDateFormat(sDateFormat);
        // Formatting in UTC shows the stored time of day whatever the device zone is; 32400000
        // gives "09:00".
        formatter.setTimeZone(AppUtils.TIMEZONE_UTC);
        return (dateFromMs != null) ? formatter.format(dateFromMs) : "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + "[" +
                "isFullTime=" + isFullTime + ", " +
                "startTimeMsUTC=" + startTimeMsUTC + ", " +
                "endTimeMsUTC=" + endTimeMsUTC +
                "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The values 1231 and 1237 match Boolean.hashCode. Casting each long to int keeps only its
        // low 32 bits, which still agrees with equals because equal longs give equal ints.
        result = prime * result + (isFullTime ? 1231 : 1237);
        result = prime * result + (int) startTimeMsUTC;
        result = prime * result + (int) endTimeMsUTC;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof WorkTimeInterval) {
            WorkTimeInterval other = (WorkTimeInterval) obj;
            result = isFullTime == other.isFullTime;
            result &= AppUtils.fieldEqualsCompat(startTimeMsUTC, other.startTimeMsUTC);
            result &= AppUtils.fieldEqualsCompat(endTimeMsUTC, other.endTimeMsUTC);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, flag then start then end, must match the read order in
        // createFromParcel.
        dest.writeInt(isFullTime ? 1 : 0);
        dest.writeLong(startTimeMsUTC);
        dest.writeLong(endTimeMsUTC);
    }

    private static class WorkTimeDayParcelableCreator implements Creator<WorkTimeInterval> {

        @Override
        public WorkTimeInterval createFromParcel(Parcel source) {
            WorkTimeInterval workTimeDay = new WorkTimeInterval();
            workTimeDay.isFullTime = source.readInt() != 0;
            workTimeDay.startTimeMsUTC = source.readLong();
            workTimeDay.endTimeMsUTC = source.readLong();
            return workTimeDay;
        }

        @Override
        public WorkTimeInterval[] newArray(int size) {
            return new WorkTimeInterval[size];
        }

    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<WorkTimeInterval> CREATOR = new WorkTimeDayParcelableCreator();

    @Override
    public WorkTimeInterval clone() {
        // A fresh instance is built field by field instead of calling super.clone, so no
        // CloneNotSupportedException can arise.
        WorkTimeInterval other = new WorkTimeInterval();
        other.isFullTime = isFullTime;
        other.startTimeMsUTC = startTimeMsUTC;
        other.endTimeMsUTC = endTimeMsUTC;
        return other;
    }

}

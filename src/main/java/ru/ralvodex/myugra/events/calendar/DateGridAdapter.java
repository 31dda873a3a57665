/*
 * Supplies the day cells of one month's grid. It holds the full weeks of a month, as returned by
 * CalendarHelper, and draws each date as a cell. Days outside the month are dimmed, the date held
 * as "today" gets a green circle, and dates found in the shared selected-dates list get a small
 * dot under the number. CalendarFragment refills it with setDateTimes when pages move, and moves
 * its highlight with updateToday.
 */
package ru.ralvodex.myugra.events.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.utils.CalendarHelper;

public class DateGridAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Date-time-related variables
     */
    private DateTime mToday;

    /**
     * 1-based month the grid represents. getView compares each cell's month to it to dim days from
     * neighbouring months.
     */
    private int mMonth;

    /**
     * The list is refilled in place, so the reference never changes while its contents follow each
     * setDateTimes call.
     */
    private final List<DateTime> mDateTimes;

    /**
     * Stays null until setCalendarContent is called. getView treats null as "no dates have
     * events".
     */
    private List<DateTime> mSelectedDates;

    public DateGridAdapter(Context context) {
        this.mContext = context;
        this.mDateTimes = new ArrayList<DateTime>();
    }

    /**
     * Set dateTimes to the full weeks of the given month
     */
    public void setDateTimes(int month, int year, int startDayOfWeek) {
        // Clears first, so a refill replaces the previous month rather than appending to it.
        mDateTimes.clear();

        mMonth = month;
        // Add weeks dateTimes to the back
        mDateTimes.addAll(CalendarHelper.getFullWeeks(month, year,
                startDayOfWeek, true));

        // Notify date data changed
        notifyDataSetChanged();
    }

    /**
     * Set dateTimes to the full weeks of the month of the given date
     */
    public void setDateTimes(DateTime dateTime, int startDayOfWeek) {
        // Only the month and year of the given date are used, and its day is ignored.
        setDateTimes(dateTime.getMonth().intValue(),
                dateTime.getYear().intValue(), startDayOfWeek);

        notifyDataSetChanged();
    }

    /**
     * Set calendar content: selected dateTimes and today
     */
    public void setCalendarContent(DateTime today, List<DateTime> selectedDates) {
        // Stores references without copying, so later changes to the caller's list show up on the
        // next redraw.
        mToday = today;

        mSelectedDates = selectedDates;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDateTimes.size();
    }

    @Override
    public DateTime getItem(int position) {
        return mDateTimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused and only a null one is inflated, so every style below
        // must be reset for each cell.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dayCheckCell = convertView;
        if (convertView == null) {
            dayCheckCell = inflater.inflate(R.layout.calendar_custom_cell, parent, false);
        }

        final TextView dayTextView = ((TextView) dayCheckCell.findViewById(R.id.calendar_day_cell_text));

        DateTime dateTime = mDateTimes.get(position);
        Resources resources = mContext.getResources();

        // Default value
        dayCheckCell.setBackgroundResource(android.R.color.transparent);
        // Resets the background and colour first, because a recycled cell may still carry the
        // highlight or dimming of an earlier date.
        dayTextView.setTextColor(resources.getColor(R.color.color06));

        // Dim dates outside the current month
        if (dateTime.getMonth() != mMonth) {
            dayTextView.setTextColor(resources.getColor(R.color.color06_transparent1));
        }

        // Matching uses DateTime equals, so a selected date marks a cell only if it equals that
        // cell's DateTime exactly.
        boolean isHaveEvents = (mSelectedDates != null && (mSelectedDates.indexOf(dateTime) != -1))? true : false;


        // Highlight the today date; mark dates that have events
        if (dateTime.equals(getToday())) {
            // On the highlighted day the event dot is white so it shows against the green circle.
            // On other days it is green.
            dayCheckCell.setBackgroundResource(R.drawable.calendar_day_circle_green);
            dayTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,
                    (isHaveEvents)? R.drawable.calendar_day_circle_white : 0);
        } else {
            dayTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,
                    (!isHaveEvents)? 0 : R.drawable.calendar_day_circle_green);
        }

        dayTextView.setText(dateTime.getDay() + "");

        return dayCheckCell;
    }

    protected DateTime getToday() {
        if (mToday == null) {
            // Lazily falls back to the current date when nothing has been set.
            mToday = CalendarHelper.convertDateToDateTime(new Date(), false);
        }
        return mToday;
    }

    public void updateToday(@Nullable DateTime dateTime) {
        // Null restores the real current date. Any other value moves the highlight to that date,
        // which the fragment uses for tapped cells.
        if(dateTime == null) {
            mToday = CalendarHelper.convertDateToDateTime(new Date(), false);
        } else {
            mToday = dateTime;
        }

        notifyDataSetChanged();
    }
}

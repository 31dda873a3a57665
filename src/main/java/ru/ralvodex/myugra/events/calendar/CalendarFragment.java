/*
 * Shows a swipeable month calendar that cycles four date-grid adapters through an endless view
 * pager, starting on the current month. Setup runs in three steps: onAttach computes the current
 * month and builds the adapters, onCreateView inflates the arrows, title and weekday header, and
 * onViewCreated binds the pager and fills the grids. Every page change goes through
 * DatePageChangeListener. It shifts mCurrentDateTime by one month and refills a neighbouring
 * adapter, then updates mMonth and mYear, the title and each adapter's highlighted day. The arrow
 * buttons and the month title forward to an optional OnCalendarEventListener.
 */
package ru.ralvodex.myugra.events.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.utils.CalendarHelper;

public class CalendarFragment extends BaseFragment {

    public static final String TAG = CalendarFragment.class.getSimpleName();
    /**
     * Number of date-grid adapters that are reused in turn. The three virtual-position helpers
     * take pager positions modulo this value.
     */
    public static final int NUMBER_OF_PAGES = 4;

    // Week starts on Monday (date4j weekday numbering, Sunday = 1).
    private int mStartDayOfWeek = 2;

    /**
     * First day, at midnight, of the month the pager shows. Each page move shifts it by exactly
     * one month, so adding or subtracting a month never overflows the day.
     */
    private DateTime mCurrentDateTime;

    /**
     * Holds four adapters indexed by pager position modulo NUMBER_OF_PAGES. At the start they hold
     * the current month, the next month, the month after that and the previous month.
     */
    private List<DateGridAdapter> mDateGridAdapters;

    private Button mLeftArrowButton;

    private Button mRightArrowButton;

    private TextView mMonthTitleTextView;

    private GridView mWeekdayGrigView;

    private ViewPager mMonthViewPager;

    /**
     * Month of the shown page in date4j's 1-based numbering. It is copied from mCurrentDateTime in
     * setCalendarDateTime.
     */
    private int mMonth;

    private int mYear;

    /**
     * Last pager position handled by refreshAdapters. Comparing a new position with it tells
     * forward moves from backward ones.
     */
    private int mCurrentPage;

    /**
     * A single list shared by reference with every DateGridAdapter, so changes made by
     * setSelectedDates reach all grids on their next redraw.
     */
    private List<DateTime> mSelectedDates;


    // Listeners
    private DatePageChangeListener mDatePageChangeListener;

    private OnCalendarEventListener mCalendarEventListener;

    private CalendarMonthPagerAdapter mMonthPagerAdapter;

    /**
     * Reused for each title refresh instead of allocating a new Time object each time.
     */
    private Time mFirstMonthTime = new Time();

    private final StringBuilder mMonthYearStringBuilder = new StringBuilder(50);
    /**
     * Writes into mMonthYearStringBuilder, which must be emptied before each use or titles would
     * pile up.
     */
    private Formatter mMonthYearFormatter = new Formatter(mMonthYearStringBuilder, Locale.getDefault());
    private static final int MONTH_YEAR_FLAG =
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Must run first, because setupDateGridAdapters reads mYear, mMonth and mCurrentDateTime.
        extractInstallAndCurrentDates();

        mMonthPagerAdapter = new CalendarMonthPagerAdapter();

        // Created before the adapters are built, because each adapter keeps this exact list
        // instance.
        mSelectedDates = new ArrayList<>();

        setupDateGridAdapters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.calendar_view, container, false);

        mLeftArrowButton = ((Button) fragmentView.findViewById(R.id.calendar_left_arrow));
        mRightArrowButton = ((Button) fragmentView.findViewById(R.id.calendar_right_arrow));
        mMonthTitleTextView = ((TextView) fragmentView.findViewById(R.id.calendar_month_year_textview));

        mLeftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prevMonth();
            }
        });
        mRightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextMonth();
            }
        });
        mMonthTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCalendarEventListener != null) {
                    mCalendarEventListener.onCurrentMonthClick();
                }
            }
        });

        // Month pager and weekday header
        mMonthViewPager = (ViewPager) fragmentView.findViewById(R.id.calendar_months_infinite_pager);
        mWeekdayGrigView = ((GridView) fragmentView.findViewById(R.id.calendar_weekday_gridview));

        mWeekdayGrigView.setAdapter(
                new WeekdayArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getDaysOfWeek())
        );

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wraps the fixed-size month adapter so the pager can scroll without end in both
        // directions.
        InfinitePagerAdapter infinitePagerAdapter = new InfinitePagerAdapter(
                mMonthPagerAdapter
        );
        mMonthViewPager.setAdapter(infinitePagerAdapter);
        // Start in the middle of the infinite pager (adapter index 0), so months page back too.
        mMonthViewPager.setCurrentItem(InfiniteViewPager.OFFSET);

        mDatePageChangeListener = new DatePageChangeListener();
        mMonthViewPager.setOnPageChangeListener(mDatePageChangeListener);

        // Setup gridview for each page
        int pageCount = mMonthPagerAdapter.getCount();
        // Pairs grid view i with adapter i. Because mDateGridAdapters has four entries, pageCount
        // must not exceed four.
        List<GridView> dateGridViews = mMonthPagerAdapter.getDateGridViews(mMonthViewPager);
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = dateGridViews.get(i);
            DateGridAdapter adapter = mDateGridAdapters.get(i);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new OnDateItemClickListener());
        }

        // Setting mCurrentPage equal to the current item makes the next call take the same-page
        // branch of refreshAdapters. That branch fills the current, previous and next adapters
        // around the current month.
        mCurrentPage = mMonthViewPager.getCurrentItem();
        mDatePageChangeListener.onPageSelected(mCurrentPage);
    }

    public void prevMonth() {
        // Changing the pager item fires onPageSelected, which moves the month back by one. The
        // listener is told only after that.
        mMonthViewPager.setCurrentItem(mDatePageChangeListener.getCurrentPage() - 1);
        if(mCalendarEventListener != null) {
            mCalendarEventListener.onPrevMonthClick();
        }
    }

    public void nextMonth() {
        // Mirrors prevMonth: onPageSelected moves the month forward before the listener is told.
        mMonthViewPager.setCurrentItem(mDatePageChangeListener.getCurrentPage() + 1);
        if(mCalendarEventListener != null) {
            mCalendarEventListener.onNextMonthClick();
        }
    }

    /**
     * Utility function to create dateGridAdapter
     */
    private DateGridAdapter createDateGridAdapter(int month, int year) {
        // Fills the adapter with the full weeks of the given month, with each week starting on
        // mStartDayOfWeek.
        DateGridAdapter adapter = new DateGridAdapter(getActivity());
        adapter.setDateTimes(month, year, mStartDayOfWeek);


        return adapter;
    }

    /**
     * Reads the current year and month and sets the first day of that month
     * as the current date.
     */
    private void extractInstallAndCurrentDates() {
        // Only the year and month of today are kept, and the day and time are dropped.
        Date today = new Date();
        DateTime todayDateTime = CalendarHelper.convertDateToDateTime(today, false);

        mYear = todayDateTime.getYear();
        mMonth = todayDateTime.getMonth();

        mCurrentDateTime = new DateTime(mYear, mMonth, 1, 0, 0, 0, 0);
    }

    /**
     * Create all date grid adapters: current month, the two following months
     * and the previous month.
     */
    private void setupDateGridAdapters() {
        // Each adapter's "today" starts as mCurrentDateTime, the first of the month. refreshView
        // later resets it with updateToday(null).
        mDateGridAdapters = new ArrayList<DateGridAdapter>();

        DateTime curDateTime = new DateTime(mYear, mMonth, 1, 0, 0, 0, 0);

        // current month -> mDateGridAdapters.get(0)
        DateGridAdapter currentMonthAdapter = createDateGridAdapter(
                curDateTime.getMonth(), curDateTime.getYear());
        // date4j month arithmetic rolls the year, so from month 12 the next adapter gets month 1
        // of the following year.
        currentMonthAdapter.setCalendarContent(mCurrentDateTime, mSelectedDates);

        // next month -> mDateGridAdapters.get(1)
        DateTime nextDateTime = curDateTime.plus(0, 1, 0, 0,
                0, 0, 0, DateTime.DayOverflow.LastDay);
        DateGridAdapter nextMonthAdapter = createDateGridAdapter(
                nextDateTime.getMonth(), nextDateTime.getYear());
        nextMonthAdapter.setCalendarContent(mCurrentDateTime, mSelectedDates);

        // month after next -> mDateGridAdapters.get(2)
        DateTime next2DateTime = nextDateTime.plus(0, 1, 0, 0,
                0, 0, 0, DateTime.DayOverflow.LastDay);
        DateGridAdapter next2MonthAdapter = createDateGridAdapter(
                next2DateTime.getMonth(), next2DateTime.getYear());
        next2MonthAdapter.setCalendarContent(mCurrentDateTime, mSelectedDates);

        // previous month -> mDateGridAdapters.get(3)
        DateTime prevDateTime = curDateTime.minus(0, 1, 0, 0,
                0, 0, 0, DateTime.DayOverflow.LastDay);
        DateGridAdapter prevMonthAdapter = createDateGridAdapter(
                prevDateTime.getMonth(), prevDateTime.getYear());
        prevMonthAdapter.setCalendarContent(mCurrentDateTime, mSelectedDates);

        // The order of insertion is the index layout. At pager position 0, current is 0 % 4 = 0,
        // next is 1 and previous is (0 + 3) % 4 = 3, which matches this list.
        mDateGridAdapters.add(currentMonthAdapter);
        mDateGridAdapters.add(nextMonthAdapter);
        mDateGridAdapters.add(next2MonthAdapter);
        mDateGridAdapters.add(prevMonthAdapter);
    }

    public void setCalendarDateTime(DateTime dateTime) {

        // Only month and year are copied, and mCurrentDateTime itself is left unchanged here.
        mMonth = dateTime.getMonth();
        mYear = dateTime.getYear();

        if(mCalendarEventListener != null) {
            mCalendarEventListener.onChangeMonth(mMonth, mYear);
        }
        // Runs after the listener is told, so the title and grids show the new mMonth and mYear.
        refreshView();
    }

    public void setOnCalendarEventListener(OnCalendarEventListener calendarEventListener) {
        this.mCalendarEventListener = calendarEventListener;
    }

    /**
     * Return an array list of strings, representing the days of the week
     * starting from mStartDayOfWeek
     */
    private ArrayList<String> getDaysOfWeek() {
        // Weekday labels come from a known Sunday shifted by mStartDayOfWeek - 1. With the value
        // 2, that gives seven labels from Monday to Sunday.
        ArrayList<String> weekdays = new ArrayList<String>();

        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());

        // 17 February 2013 is a Sunday
        DateTime sunday = new DateTime(2013, 2, 17, 0, 0, 0, 0);
        // Yields the first weekday of the header row, for example Sunday plus one day gives a
        // Monday.
        DateTime dateTime = sunday.plusDays(mStartDayOfWeek - 1);

        for (int i = 0; i < 7; i++) {
            Date date = CalendarHelper.convertDateTimeToDate(dateTime);
            // Short day names in the default locale, upper-cased in that same locale.
            weekdays.add(sdf.format(date).toUpperCase(Locale.getDefault()));
            dateTime = dateTime.plusDays(1);
        }

        return weekdays;
    }

    public int getCurrentMonth() {
        return mMonth;
    }

    /**
     * Refresh the calendar view
     */
    public void refreshView() {
        if (mMonth == -1 || mYear == -1) {
            return;
        }

        // Refresh month title
        refreshMonthTitleTextView();

        // Update the dates in the month
        for (DateGridAdapter adapter : mDateGridAdapters) {
            // Passing null resets every adapter's highlighted day to the real current date, which
            // drops any highlight from a tapped cell.
            adapter.updateToday(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh the month text
     */
    private void refreshMonthTitleTextView() {
        mFirstMonthTime.year = mYear;
        // Time counts months from 0, while date4j counts from 1, so a date4j month of 3 becomes
        // Time.month 2.
        mFirstMonthTime.month = mMonth - 1;
        mFirstMonthTime.monthDay = 1;

        // Passing true makes the conversion ignore the Time's daylight-saving flag.
        long millis = mFirstMonthTime.toMillis(true);

        mMonthYearStringBuilder.setLength(0);
        // Start and end are the same instant, so the flags produce only the month name and the
        // year, with no day of month.
        String monthTitle = DateUtils.formatDateRange(getActivity(), mMonthYearFormatter, millis, millis, MONTH_YEAR_FLAG).toString();
        mMonthTitleTextView.setText(monthTitle);

    }

    public void setSelectedDates(Set<DateTime> dateTimes) {
        // Requires onAttach to have created the list first. The grids are not redrawn here, so the
        // new marks appear on the next refreshView or adapter notification.
        mSelectedDates.clear();
        for(DateTime dateTime : dateTimes) {
            mSelectedDates.add(dateTime);
        }
    }

    /**
     * Callbacks for month navigation, title taps and date taps. Every call site in the fragment
     * checks for null, so the listener may be left unset.
     */
    public interface OnCalendarEventListener {
        void onCaldroidViewCreated();

        void onChangeMonth(int month, int year);

        void onCurrentMonthClick();

        void onNextMonthClick();

        void onPrevMonthClick();

        void onSelectDate(Date date, View view);

        void onLongClickDate(Date date, View view);
    }

    private class OnDateItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View dateCell, int position, long id) {

            int gridviewId = adapterView.getId();

            // Reacts only to date grids with this id. A tap moves that grid's highlighted "today"
            // to the tapped date.
            if (gridviewId == R.id.calendar_gridview) {

                DateGridAdapter adapter = (DateGridAdapter) adapterView.getAdapter();
                DateTime date = adapter.getItem(position);
                adapter.updateToday(date);

                if (mCalendarEventListener != null) {
                    // The listener receives a java.util.Date converted from the date4j value,
                    // together with the tapped cell view.
                    mCalendarEventListener.onSelectDate(CalendarHelper.convertDateTimeToDate(date),
                            dateCell);
                }

            }
        }
    }

    private class DatePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Must run before setCalendarDateTime, because refreshAdapters is what moves
            // mCurrentDateTime to the newly shown month.
            refreshAdapters(position);
            setCalendarDateTime(mCurrentDateTime);
        }

        /**
         * Refresh the adapters dates, depend on what virtual position that the
         * current position corresponds to.
         */
        private void refreshAdapters(int position) {
            // Move to new dates
            DateGridAdapter currentAdapter = mDateGridAdapters.get(
                    getCurrentVirtualPagePosition(position)
            );
            // With position 5, current is 5 % 4 = 1, previous is (5 + 3) % 4 = 0 and next is (5 +
            // 1) % 4 = 2.
            DateGridAdapter prevAdapter = mDateGridAdapters.get(
                    getPreviousVirtualPagePosition(position)
            );
            DateGridAdapter nextAdapter = mDateGridAdapters.get(
                    getNextVirtualPagePosition(position)
            );

            // Reached on the first call from onViewCreated, and it rebuilds all three visible
            // neighbours around mCurrentDateTime.
            if (position == mCurrentPage) { // same page
                currentAdapter.setDateTimes(
                        mCurrentDateTime,
                        mStartDayOfWeek
                );

                prevAdapter.setDateTimes(
                        mCurrentDateTime.minus(0, 1, 0, 0,
                                0, 0, 0, DateTime.DayOverflow.LastDay),
                        mStartDayOfWeek
                );
                nextAdapter.setDateTimes(
                        mCurrentDateTime.plus(0, 1, 0, 0,
                                0, 0, 0, DateTime.DayOverflow.LastDay),
                        mStartDayOfWeek
                );
            } else if (position > mCurrentPage) { // move to next page
                // Moving forward, the new current adapter already holds this month because it was
                // the old next adapter, so only the new next adapter is refilled. Each call shifts
                // exactly one month, however far the position moved.
                mCurrentDateTime = mCurrentDateTime.plus(0, 1, 0, 0,
                        0, 0, 0, DateTime.DayOverflow.LastDay);

                nextAdapter.setDateTimes(
                        mCurrentDateTime.plus(0, 1, 0, 0,
                                0, 0, 0, DateTime.DayOverflow.LastDay),
                        mStartDayOfWeek
                );
            } else { // move to previous page
                // Moving backward mirrors the forward case: only the adapter before the new
                // current one is refilled, with the month before it.
                mCurrentDateTime = mCurrentDateTime.minus(0, 1, 0, 0,
                        0, 0, 0, DateTime.DayOverflow.LastDay);

                prevAdapter.setDateTimes(
                        mCurrentDateTime.minus(0, 1, 0, 0,
                                0, 0, 0, DateTime.DayOverflow.LastDay),
                        mStartDayOfWeek
                );
            }

            // Recorded last, so the next selection compares against this position.
            mCurrentPage = position;
        }

        public int getCurrentPage() {
            return mCurrentPage;
        }
    }

    /**
     * @param position
     * @return virtual position for next swipe
     */
    private int getNextVirtualPagePosition(int position) {
        // Position 3 gives (3 + 1) % 4 = 0, so the adapter list wraps around.
        return (position + 1) % NUMBER_OF_PAGES;
    }

    /**
     * @param position
     * @return virtual position for previous swipe
     */
    private int getPreviousVirtualPagePosition(int position) {
        // Adding NUMBER_OF_PAGES - 1 instead of subtracting 1 keeps the result non-negative for
        // position 0: (0 + 3) % 4 = 3.
        return (position + (NUMBER_OF_PAGES - 1)) % NUMBER_OF_PAGES;
    }

    /**
     * @param position
     * @return virtual position for current swipe
     */
    private int getCurrentVirtualPagePosition(int position) {
        return position % NUMBER_OF_PAGES;
    }

}

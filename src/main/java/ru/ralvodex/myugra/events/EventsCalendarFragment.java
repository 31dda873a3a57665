/*
 * Shows a year's events as a calendar above a list and keeps two child fragments in step. The list
 * fragment loads the events for a year and reports them back through onLoadFinish. They are then
 * indexed by day and by month, the days with events are marked on the calendar, and the list is
 * narrowed to the shown month. Calendar callbacks narrow the list to a picked day, or start a load
 * for another year when the calendar crosses a year boundary. The menu opens the add-event form,
 * or a registration prompt for guests.
 */
package ru.ralvodex.myugra.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.BaseFragment;
import ru.ralvodex.myugra.catalog.ICatalogAnalyticsPlugin;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.events.add.AddEventFormActivity;
import ru.ralvodex.myugra.events.calendar.CalendarFragment;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.utils.AlertHelper;
import ru.ralvodex.myugra.utils.CalendarHelper;

@SuppressLint("UseSparseArrays")
public final class EventsCalendarFragment extends BaseFragment
        implements BaseFragment.BaseEventListener,
                    EventsListFragment.OnEventListener,
                    CalendarFragment.OnCalendarEventListener {

    public static final String TAG = EventsCalendarFragment.class.getSimpleName();

    private EventsListFragment mEventsListFragment;
    private CalendarFragment mCalendarFragment;
    private IUserInfoManager mUserInfoManager;
    private ICatalogAnalyticsPlugin mCatalogAnalyticsPlugin;

    /**
     * Maps each day an event covers, from start to end inclusive, to the events on that day; it is
     * rebuilt whole by convertListsToMaps.
     */
    private Map<DateTime, List<Publication>> mEventsToDateMap;
    /**
     * Maps a month number to the events ending in that month; the year is not part of the key, so
     * it holds only the loaded year's data.
     */
    private Map<Integer, List<Publication>> mEventsToMonthMap;
    private List<Publication> mAllYearEventsList;

    public EventsCalendarFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The application must implement IManagerFactory, otherwise this cast throws.
        IManagerFactory managerFactory = (IManagerFactory) activity.getApplication();

        mUserInfoManager = managerFactory.getUserInfoManager();
        mCatalogAnalyticsPlugin = (ICatalogAnalyticsPlugin) managerFactory.getAnalyticsManager()
                .getPluginById(R.id.catalog_analytics_plugin);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Child fragments are looked up by tag first so that ones restored by the fragment manager
        // are reused instead of added twice; only missing ones go into the single transaction
        // committed below.
        mEventsListFragment = (EventsListFragment) fragmentManager.findFragmentByTag(EventsListFragment.TAG);
        if (mEventsListFragment == null) {
            mEventsListFragment = new EventsListFragment();
            ft.replace(R.id.events_list_container, mEventsListFragment, EventsListFragment.TAG);
        }

        mCalendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(CalendarFragment.TAG);
        if (mCalendarFragment == null) {
            mCalendarFragment = new CalendarFragment();
            mCalendarFragment.setOnCalendarEventListener(this);
            ft.replace(R.id.calendar_container, mCalendarFragment, CalendarFragment.TAG);
        }

        ft.commit();

        // The indexes start empty, so lookups before the first load find nothing.
        mEventsToDateMap = new HashMap<DateTime, List<Publication>>();
        mEventsToMonthMap = new HashMap<Integer, List<Publication>>();
        mAllYearEventsList = new ArrayList<Publication>();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragments_container, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCatalogAnalyticsPlugin.onPublicationListScreenResume(Publication.Type.EVENT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.events_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_event_menu_item) {
            onAddEventMenuItemClick();
        }
        // Every menu item is reported as handled, not just the add item.
        return true;
    }

    private void onAddEventMenuItemClick() {
        // Guests cannot add events; they get the registration prompt instead of the form.
        boolean isGuest = mUserInfoManager.getAuthType() == IUserInfoManager.AuthType.GUEST;
        if (isGuest) {
            AlertHelper.registration(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), AddEventFormActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinish(EventsListFragment sender, List<Publication> publications) {
        // Called by the list fragment after a successful load for its current year. The order
        // matters: the indexes must be rebuilt before setMonthEvents and setSelectedDates read
        // them.
        mAllYearEventsList = publications;

        convertListsToMaps();
        setMonthEvents(mCalendarFragment.getCurrentMonth());

        // Every day with at least one event is passed as selected, so the calendar marks it.
        mCalendarFragment.setSelectedDates(mEventsToDateMap.keySet());
        mCalendarFragment.refreshView();
    }

    @Override
    public void onPublicationClick(EventsListFragment sender, Publication publication) {
        Intent intent = new Intent(getActivity(), PublicationScreenActivity.class);
        // The publication screen gets the event's id and the EVENT type name as extras.
        intent.putExtra("ru.ralvodex.myugra.intent.extra.BASE_CARD_ID", publication.id);
        intent.putExtra("ru.ralvodex.myugra.intent.extra.PUBLICATION_TYPE", Publication.Type.EVENT.toString());
        startActivity(intent);
    }

    @Override
    public void onSelectDate(Date date, View view) {
        // Uses the same conversion as convertListsToMaps, so the key matches the day keys of the
        // index.
        DateTime dateTime = CalendarHelper.convertDateToDateTime(date, false);
        List<Publication> dateEvents = mEventsToDateMap.get(dateTime);

        // A day without events leaves the list as it was and only shows a toast.
        if (dateEvents != null) {
            mEventsListFragment.updateElementsList(dateEvents);
        } else {
            mToastManager.showToast(R.string.toast_calendar_nothing_events, Toast.LENGTH_SHORT);
        }

        // Index lists are never empty, so in practice this is true only when the lookup returned
        // null.
        boolean clickWithoutEvents = (dateEvents == null || dateEvents.isEmpty());
        mCatalogAnalyticsPlugin.onCalendarDateClick(date, clickWithoutEvents);
    }

    @Override
    public void onLongClickDate(Date date, View view) {}

    @Override
    public void onChangeMonth(int month, int year) {
        // reload the events list when the calendar moves to another year
        if (mEventsListFragment != null && mEventsListFragment.isAdded()) {
            // Only a year change triggers a reload; moving between months of the loaded year
            // reuses the data already indexed. The reload ends in onLoadFinish, which rebuilds the
            // indexes.
            int loadedYear = mEventsListFragment.getCurrentYear();
            if (loadedYear != year) {
                mEventsListFragment.startEventsListLoader(year);
            }
        }
    }

    @Override
    public void onFragmentReady(BaseFragment sender) {

    }

    @Override
    public void onUnrecoverableError(BaseFragment sender) {

    }

    @Override
    public void onOperationStart(BaseFragment sender, boolean hideContent) {

    }

    @Override
    public void onOperationFinish(BaseFragment sender, boolean success, boolean canFinish) {

    }

    @Override
    public void onPrevMonthClick() {
        mCatalogAnalyticsPlugin.onCalendarPrevMonthClick(mCalendarFragment.getCurrentMonth());
    }

    @Override
    public void onNextMonthClick() {
        mCatalogAnalyticsPlugin.onCalendarNextMonthClick(mCalendarFragment.getCurrentMonth());
    }

    @Override
    public void onCurrentMonthClick() {
        // Pressing the current month restores the month view of the list after a day was picked.
        setMonthEvents(mCalendarFragment.getCurrentMonth());
    }

    @Override
    public void onCaldroidViewCreated() {}

    /**
     * Chooses what the list shows for a month. For today's month it shows only today's events,
     * taken from the day index; otherwise it shows all events ending in that month. For example,
     * with this year loaded and today in March, month 3 shows today's events and month 4 shows
     * April's month list. A missing key gives null, which the list turns into an empty list.
     */
    private void setMonthEvents(int month) {
        // Both the month number and the loaded year are compared with today's.
        DateTime currentDateTime = CalendarHelper.convertDateToDateTime(new Date(), false);
        int currentMonth = currentDateTime.getMonth();
        boolean isCurrentYear = currentDateTime.getYear() == mEventsListFragment.getCurrentYear();

        List<Publication> list = (currentMonth == month && isCurrentYear) ? mEventsToDateMap.get(currentDateTime)
                                                        : mEventsToMonthMap.get(month);
        mEventsListFragment.updateElementsList(list);
    }

    /**
     * Builds both indexes in fresh maps and swaps them in at the end, so the fields are replaced
     * whole rather than mixed with earlier data.
     */
    private void convertListsToMaps() {
        Map<DateTime, List<Publication>> mapDateToList = new HashMap<DateTime, List<Publication>>();
        Map<Integer, List<Publication>> mapMonthToList = new HashMap<Integer, List<Publication>>();

        for (Publication event : mAllYearEventsList) {

            Date eventDateStart = event.startDate;
            // A missing end date, or one before the start, makes the event a one-day event, which
            // also keeps the day loop below from running past its end.
            Date eventDateEnd = (event.endDate == null || event.endDate.before(eventDateStart))
                                ? event.startDate : event.endDate;

            DateTime eventDateTimeStart = CalendarHelper.convertDateToDateTime(eventDateStart, false);
            // Starts one day early because the do-while adds a day before each use, so the first
            // pass handles the start day itself. An event from March 30 to April 2 is added under
            // March 30, March 31, April 1 and April 2, four keys.
            eventDateTimeStart = eventDateTimeStart.minusDays(1);
            DateTime eventDateTimeEnd = CalendarHelper.convertDateToDateTime(eventDateEnd, false);

            do {
                eventDateTimeStart = eventDateTimeStart.plusDays(1);

                // Existing lists are reused so that events on the same day accumulate.
                List<Publication> dayEventsList = (mapDateToList.get(eventDateTimeStart) == null)
                                                  ? new ArrayList<Publication>()
                                                  : mapDateToList.get(eventDateTimeStart);
                dayEventsList.add(event);
                mapDateToList.put(eventDateTimeStart, dayEventsList);
            } while (eventDateTimeStart.isSameDayAs(eventDateTimeEnd) == false);

            // After the loop the cursor sits on the end day, so the month key is the end month; in
            // the example above the event is listed under April only.
            Integer month = eventDateTimeStart.getMonth();
            List<Publication> list = (mapMonthToList.get(month) == null)
                                     ? new ArrayList<Publication>()
                                     : mapMonthToList.get(month);
            list.add(event);
            mapMonthToList.put(month, list);
        }

        mEventsToDateMap = mapDateToList;
        mEventsToMonthMap = mapMonthToList;
    }
}

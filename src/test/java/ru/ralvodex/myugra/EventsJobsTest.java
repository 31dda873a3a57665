/*
 * Robolectric tests that drive the events calendar and the add-event form through the UI against a
 * StubServer. setUp starts a fresh server for each test and tearDown stops it. The calendar test
 * moves between months with the arrow buttons, finds the pager's grid for a day three days ahead,
 * and checks which day cells carry a mark before clicking days and following an event. The form
 * tests sign up, fill the fields, set the date through the DatePickerDialog and answer the
 * image-pick chooser with a generated 40×30 PNG. They then read what the server recorded through
 * UserContentRoutes. The calendar helpers all work on the view that openCalendar returns, so they
 * can only run after it has finished loading.
 */
package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.events.EventsCalendarFragment;
import ru.ralvodex.myugra.events.add.AddEventFormActivity;
import ru.ralvodex.myugra.events.add.AddEventFormFragment;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import stubserver.StubServer;
import stubserver.UserContentRoutes;

/** Events: the calendar with its marked days and day lists, and adding an event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsJobsTest {

    /**
     * Replaced in every setUp. The offline test stops it in the middle of the test, and tearDown
     * stops it again.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = TestApp.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void calendarPagesMarksDaysAndOpensAnEvent() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        View calendar = openCalendar(cityPack);
        TextView title = (TextView) calendar.findViewById(R.id.calendar_month_year_textview);
        String thisMonth = title.getText().toString();

        // Left then right must bring back the same title, and right from this month must differ
        // from both this month and the previous one. Together these checks show each arrow moves
        // exactly one month and the title follows.
        TestApp.click(calendar.findViewById(R.id.calendar_left_arrow));
        String previousMonth = title.getText().toString();
        assertNotEquals(thisMonth, previousMonth);
        TestApp.click(calendar.findViewById(R.id.calendar_right_arrow));
        assertEquals(thisMonth, title.getText().toString());
        TestApp.click(calendar.findViewById(R.id.calendar_right_arrow));
        assertNotEquals(thisMonth, title.getText().toString());
        assertNotEquals(previousMonth, title.getText().toString());
        TestApp.click(calendar.findViewById(R.id.calendar_left_arrow));
        assertEquals(thisMonth, title.getText().toString());

        // the stand-in's premiere is three days from today, the days beside it have no events
        DateTime today = DateTime.today(TimeZone.getDefault());
        DateTime premiere = today.plusDays(3);
        // When today plus three days crosses into the next month (for example the 30th of a 30-day
        // month gives the 3rd), one right-arrow click brings that month into the pager so
        // monthGrid can find it.
        if (!premiere.getMonth().equals(today.getMonth())) {
            TestApp.click(calendar.findViewById(R.id.calendar_right_arrow));
        }
        GridView grid = monthGrid(calendar, premiere);
        TestApp.waitFor("marked days", () -> marked(grid, premiere));
        // The empty neighbour must stay in the same month grid, so the previous day is used unless
        // the premiere falls on the 1st. A premiere on the 1st uses the 2nd instead.
        DateTime empty = premiere.getDay() > 1 ? premiere.minusDays(1) : premiere.plusDays(1);
        assertFalse(marked(grid, empty));

        // An empty day gives only a toast. The event's day fills content_container instead.
        clickDay(grid, empty);
        assertEquals("В этот день событий нет", ShadowToast.getTextOfLatestToast());
        clickDay(grid, premiere);
        // The day's events appear as a ListView that is the container's first child, and this day
        // must hold exactly one event.
        ListView list = (ListView) ((ViewGroup) calendar.findViewById(R.id.content_container)).getChildAt(0);
        assertEquals(1, list.getCount());
        TestApp.clickListItem(list, "Премьера фильма «Полярная ночь»");
        // The event screen is expected as the next activity started from cityPack, and the lambda
        // waits until its title is visible.
        PublicationScreenActivity event = TestApp.next(cityPack, PublicationScreenActivity.class);
        TestApp.waitFor("event", () -> TestApp.visibleTexts(event.getWindow().getDecorView())
                .contains("Премьера фильма «Полярная ночь»"));
    }

    /** Offline, the year's events fail to load: the progress ends with the app's message. */
    @Test
    public void calendarOfflineEndsItsProgress() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        // The main screen must finish loading before the server stops, so that only the calendar's
        // own year request meets the dead connection.
        TestApp.waitFor("main screen", () -> TestApp.visibleTexts(cityPack.getWindow().getDecorView()).size() > 3);
        mServer.stop();
        // openCalendar still returns here because it waits only for the progress bar to go, which
        // also happens when the load fails.
        openCalendar(cityPack);
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addEventSendsItWithAPhoto() throws Exception {
        AddEventFormFragment form = openForm();
        View view = form.getView();
        ((EditText) view.findViewById(R.id.title_edit_text)).setText("Лыжный марафон");
        ((EditText) view.findViewById(R.id.description_edit_text)).setText("Забег на 30 км.");
        ((EditText) view.findViewById(R.id.address_edit_text)).setText("Центр лыжного спорта");
        // Calendar.MARCH is zero-based, so 2027, 2, 8 becomes the button text 08.03.2027 in
        // dd.MM.yyyy form.
        pickDate(view, 2027, Calendar.MARCH, 8);
        assertEquals("08.03.2027", ((TextView) view.findViewById(R.id.start_date_button)).getText().toString());
        pickPhoto(form);
        GridView photos = (GridView) view.findViewById(R.id.photos_grid_view);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(2, photos.getAdapter().getCount()); // the photo and the add cell
        // The separate add-photo button hides once the grid is showing.
        assertEquals(View.GONE, view.findViewById(R.id.add_photo_button).getVisibility());

        TestApp.click(view.findViewById(R.id.action_publish_button));
        TestApp.waitFor("sent", () -> "Событие отправлено на проверку".equals(ShadowToast.getTextOfLatestToast()));
        // The server's record of every submitted event. Exactly one means the publish click sent a
        // single request.
        List<Map<String, Object>> events = mServer.routes(UserContentRoutes.class).events();
        assertEquals(1, events.size());
        Map<String, Object> event = events.get(0);
        assertEquals("Лыжный марафон", event.get("title"));
        // The picked date goes out as the start of that day, in ISO local form with no zone.
        assertEquals("2027-03-08T00:00:00", event.get("startDate"));
        assertEquals("Забег на 30 км.", event.get("content"));
        assertEquals("Центр лыжного спорта", ((Map<?, ?>) event.get("address")).get("text"));
        List<?> images = (List<?>) event.get("imageList");
        assertEquals(1, images.size());
        Map<?, ?> image = (Map<?, ?>) images.get(0);
        // The server serves the uploaded image at path plus filename. Decoding it as 40×30 shows
        // the photo arrived with the generated bitmap's size.
        try (InputStream in = new URL(image.get("path") + "/" + image.get("filename")).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(40, sent.getWidth());
            assertEquals(30, sent.getHeight());
        }
    }

    @Test
    public void addEventRefusesMissingTitleOrDate() {
        AddEventFormFragment form = openForm();
        View view = form.getView();
        // Validation order: an empty form is refused for its title first, and once a title is
        // given it is refused for the date. The final check shows neither click reached the
        // server.
        TestApp.click(view.findViewById(R.id.action_publish_button));
        assertEquals("Укажите название", ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.title_edit_text)).setText("Лыжный марафон");
        TestApp.click(view.findViewById(R.id.action_publish_button));
        assertEquals("Укажите дату начала", ShadowToast.getTextOfLatestToast());
        assertTrue(mServer.routes(UserContentRoutes.class).events().isEmpty());
    }

    /** Signed in, the events calendar's add item opens the form. */
    private AddEventFormFragment openForm() {
        // The add menu item is used by a signed-in user, so an account is created and used for
        // this launch.
        TestApp.signUp(mServer, "anna@example.com", "secret12", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret12");
        openCalendar(cityPack);
        shadowOf(cityPack).clickMenuItem(R.id.add_event_menu_item);
        AddEventFormActivity activity = TestApp.next(cityPack, AddEventFormActivity.class);
        // The form lives in AddEventFormActivity's support fragment manager under the fragment's
        // TAG.
        return (AddEventFormFragment) activity.getSupportFragmentManager().findFragmentByTag(AddEventFormFragment.TAG);
    }

    private static void pickDate(View form, int year, int month, int day) {
        TestApp.click(form.findViewById(R.id.start_date_button));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, as in Calendar. The positive button commits the date
        // to the form.
        dialog.getDatePicker().updateDate(year, month, day);
        TestApp.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Picks a small PNG from the "gallery": the image-pick intent answered with its Uri. */
    private static void pickPhoto(AddEventFormFragment form) throws Exception {
        TestApp.click(form.getView().findViewById(R.id.add_photo_button));
        // Item 0 of the photo-source dialog must start a chooser whose EXTRA_INTENT is an
        // ACTION_GET_CONTENT pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(form.getActivity()).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A real PNG file in the app's files directory lets the app open the returned file Uri
        // like a gallery result.
        File file = new File(form.getActivity().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the chooser intent, because that is the intent the
        // activity started for a result.
        shadowOf(form.getActivity()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Runs the work the result handler posted to the main looper, so the photo grid is updated
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View openCalendar(CityPackActivity cityPack) {
        // The drawer item is only opened after the main screen shows more than three texts.
        TestApp.waitFor("main screen", () -> TestApp.visibleTexts(cityPack.getWindow().getDecorView()).size() > 3);
        TestApp.openDrawerItem(cityPack, "Календарь событий");
        TestApp.waitFor("calendar", () -> {
            EventsCalendarFragment fragment = (EventsCalendarFragment) cityPack.getSupportFragmentManager()
                    .findFragmentByTag(EventsCalendarFragment.TAG);
            // The fragment, its view and a gone progress bar all have to be present. The bar goes
            // once the load has ended, whether it succeeded or failed.
            return fragment != null && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE;
        });
        return cityPack.getSupportFragmentManager().findFragmentByTag(EventsCalendarFragment.TAG).getView();
    }

    /** The pager's month grid of the day's month (its middle cells lie in that month). */
    private static GridView monthGrid(View calendar, DateTime day) {
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.calendar_months_infinite_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // Only the months currently held as pager children are checked. The year is compared
            // too, so the same month of another year never matches, and the method throws when no
            // child grid fits.
            DateTime middle = (DateTime) grid.getItemAtPosition(14);
            if (middle.getMonth().equals(day.getMonth()) && middle.getYear().equals(day.getYear())) {
                return grid;
            }
        }
        throw new AssertionError("no month grid for " + day);
    }

    private static int position(GridView grid, DateTime day) {
        for (int i = 0; i < grid.getCount(); i++) {
            // isSameDayAs ignores the time part. A day that is not in this grid throws rather than
            // returning a bad index.
            if (day.isSameDayAs((DateTime) grid.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    /** Whether the day's cell carries the events mark under its number. */
    private static boolean marked(GridView grid, DateTime day) {
        // The cell is built fresh from the adapter with a null convertView, so the check works
        // whether or not the grid has laid out its children. Compound drawables come in left, top,
        // right, bottom order, so index 3 is the mark under the number.
        View cell = grid.getAdapter().getView(position(grid, day), null, grid);
        return ((TextView) cell.findViewById(R.id.calendar_day_cell_text)).getCompoundDrawables()[3] != null;
    }

    private static void clickDay(GridView grid, DateTime day) {
        int position = position(grid, day);
        // The click goes through the grid's item listener with a freshly built cell and id 0.
        // Idling the main looper then runs what the click posted, such as the toast or the day
        // list.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests of the fellow-traveller screens against a StubServer that setUp starts and
 * tearDown stops. setUp also registers and confirms one user with a phone through raw HTTP, using
 * the code the server records as mailed. Tests sign in, open the section from the drawer and
 * switch the three tabs by index: 0 for proposals, 1 for requests and 2 for the user's own
 * travels. They read each tab's rows by building every adapter view. The forms are filled through
 * text fields and date and time pickers and then submitted, and results are checked both in the
 * tabs and in the JSON from the hosts and requests endpoints. addOwnTravel seeds travels straight
 * through the API before the UI starts.
 */
package ru.ralvodex.myugra;

import static ru.ralvodex.myugra.TestApp.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.fellow.FellowsTabsPageFragment;
import ru.ralvodex.myugra.fellow.SingleFellowTravelActivity;
import ru.ralvodex.myugra.fellow.TravelFilterActivity;
import ru.ralvodex.myugra.fellow.TravelFilterResultActivity;
import stubserver.StubServer;
import stubserver.UserRoutes;

/**
 * Fellow travellers, signed in from the launcher: the three tabs, the filter and its results, and
 * adding, editing and deleting one's own travels, against the server stand-in (which starts with
 * two proposals and a request of other users, data/travels.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FellowTravelsJobsTest {

    /**
     * These values are repeated by hand, already URL-encoded, in setUp's query and in
     * addOwnTravel's login URL, so a change must be made in all three places.
     */
    private static final String EMAIL = "anna@example.com";
    private static final String PASSWORD = "secret";
    /**
     * The paths list travels on a GET. Appending "/add" with a token creates one.
     */
    private static final String HOSTS = "/api/v1/companions/host";
    private static final String REQUESTS = "/api/v1/companions/request";

    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = TestApp.startServer();
        // creating travels needs a phone in the profile (TravelsListFragment)
        String query = "email=anna%40example.com&password=secret&confirmPassword=secret"
                + "&name.first=Anna&phone=%2B79001112233";
        // Registration must happen before lastMailedCode can return a code for the address. The
        // second request then confirms the account with that code.
        TestApp.http(mServer.url() + "/api/v1/register", query);
        String code = mServer.routes(UserRoutes.class).lastMailedCode(EMAIL);
        TestApp.http(mServer.url() + "/api/v1/register?email=anna%40example.com&confirmationCode=" + code, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void tabsListProposalsRequestsAndMyTravels() {
        // Seeding before launch means the own-travels tab already holds the request when it first
        // loads.
        addOwnTravel(REQUESTS, "Урай");
        CityPackActivity main = openFellowTravellers();

        List<String> proposals = showTab(main, 0, "Ханты-Мансийск - Сургут");
        // showTab returns the texts of every row. The seeded proposal rows must be there, and the
        // request route must not appear on this tab.
        assertTrue(proposals.toString(), proposals.containsAll(List.of("Иван Петров",
                "3 свободных места, Лада Веста", "Сургут - Нижневартовск", "ул. Мира, 14")));
        assertFalse(proposals.contains("Нижневартовск - Ханты-Мансийск"));

        List<String> requests = showTab(main, 1, "Нижневартовск - Ханты-Мансийск");
        assertTrue(requests.toString(), requests.containsAll(List.of("Ольга Смирнова", "1 попутчик")));
        assertFalse(requests.contains("Ханты-Мансийск - Сургут"));

        List<String> mine = showTab(main, 2, "Урай - Сургут");
        // "2 попутчика" comes from the freePlaceCount=2 that addOwnTravel sends.
        assertTrue(mine.toString(), mine.containsAll(List.of("Запросы", "Anna", "2 попутчика")));
        assertFalse(mine.contains("Нижневартовск - Ханты-Мансийск"));
    }

    @Test
    public void filterShowsTheStandInsSearchResults() {
        CityPackActivity main = openFellowTravellers();
        showTab(main, 0, "Ханты-Мансийск - Сургут");

        shadowOf(main).clickMenuItem(R.id.actionbar_item_filter_id);
        TravelFilterActivity filter = TestApp.next(main, TravelFilterActivity.class);
        // The start point is typed in lower case, and the departure date is five days ahead.
        text(filter, R.id.start_point_edit_text, "сургут");
        pickDate(filter, R.id.departure_date_text_view, LocalDate.now().plusDays(5));
        TestApp.click(filter.findViewById(R.id.action_ready_button));

        TravelFilterResultActivity result = TestApp.next(filter, TravelFilterResultActivity.class);
        View root = result.getWindow().getDecorView();
        // Results arrive asynchronously, so the rows are read again only after a known route
        // appears. The result screen must still be open afterwards.
        TestApp.waitFor("results", () -> rows(root).contains("Сургут - Нижневартовск"));
        List<String> texts = rows(root);
        assertTrue(texts.toString(), texts.contains("2 свободных места, "));
        assertFalse(texts.contains("Ханты-Мансийск - Сургут"));
        assertFalse(result.isFinishing());
    }

    @Test
    public void addProposalAndRequestShowInTheirTabsAndMyTravels() {
        CityPackActivity main = openFellowTravellers();
        showTab(main, 0, "Ханты-Мансийск - Сургут");
        // The proposal form opened from tab 0 has its own title and a green status bar. The
        // request form from tab 1 is checked against the light blue colour further down.
        SingleFellowTravelActivity form = openForm(main, 0);
        assertEquals("Новое предложение", form.getTitle().toString());
        assertEquals(form.getColor(R.color.actionbar_green_dark), form.getWindow().getStatusBarColor());
        fill(form, "Когалым", "Сургут", "ул. Дружбы, 7");
        text(form, R.id.car_info_edit_text, "Киа Рио");
        // After one plus click the server must hold freePlaceCount 2.
        TestApp.click(form.findViewById(R.id.place_count_plus_button));
        submit(form);
        String hosts = TestApp.http(mServer.url() + HOSTS, null);
        assertTrue(hosts, hosts.contains("\"startPoint\":\"Когалым\",\"destination\":\"Сургут\",\"freePlaceCount\":2,"
                + "\"address\":\"ул. Дружбы, 7\",\"carInfo\":\"Киа Рио\""));
        // fill set the date seven days ahead and the time 09:15. The server gets them as one ISO
        // local date-time with seconds.
        assertTrue(hosts, hosts.contains("\"travelDate\":\"" + LocalDate.now().plusDays(7) + "T09:15:00\""));
        assertTrue(showTab(main, 0, "Когалым - Сургут").contains("2 свободных места, Киа Рио"));

        form = openForm(main, 1);
        assertEquals("Новый запрос", form.getTitle().toString());
        assertEquals(form.getColor(R.color.actionbar_light_blue_dark), form.getWindow().getStatusBarColor());
        fill(form, "Пыть-Ях", "Ханты-Мансийск", "ул. Советская, 2");
        submit(form);
        assertTrue(TestApp.http(mServer.url() + REQUESTS, null).contains("\"startPoint\":\"Пыть-Ях\""));
        showTab(main, 1, "Пыть-Ях - Ханты-Мансийск");

        List<String> mine = showTab(main, 2, "Когалым - Сургут");
        // Once both forms have been submitted, the own tab lists entries under both headings, and
        // its texts include the new request's route.
        assertTrue(mine.toString(), mine.containsAll(List.of("Предложения", "Запросы", "Пыть-Ях - Ханты-Мансийск")));
    }

    @Test
    public void editAndDeleteOwnTravel() {
        addOwnTravel(HOSTS, "Урай");
        CityPackActivity main = openFellowTravellers();
        showTab(main, 2, "Урай - Сургут");

        // Item 0 of the operation dialog opens the edit form, filled in with the seeded travel.
        chooseOperation(main, 0);
        SingleFellowTravelActivity form = TestApp.next(main, SingleFellowTravelActivity.class);
        assertEquals("Изменение предложения", form.getTitle().toString());
        assertEquals("Урай", ((EditText) form.findViewById(R.id.start_point_edit_text)).getText().toString());
        text(form, R.id.destination_edit_text, "Нефтеюганск");
        submit(form);
        String hosts = TestApp.http(mServer.url() + HOSTS, null);
        assertTrue(hosts, hosts.contains("\"startPoint\":\"Урай\",\"destination\":\"Нефтеюганск\""));
        // The edit does not touch the pickers, so the seeded date, tomorrow at 12:00, must be
        // kept.
        assertTrue(hosts, hosts.contains("\"travelDate\":\"" + LocalDate.now().plusDays(1) + "T12:00:00\""));
        // split gives 2 parts only when "Урай" occurs once, for example "a Урай b" splits into
        // two. This shows the edit replaced the travel instead of adding a second one.
        assertEquals(hosts, 2, hosts.split("Урай").length);
        showTab(main, 2, "Урай - Нефтеюганск");

        chooseOperation(main, 1);
        // Item 1 deletes the travel. The test waits first for the server to drop it and then for
        // the tab's row to go.
        TestApp.waitFor("deleted", () -> !TestApp.http(mServer.url() + HOSTS, null).contains("Урай"));
        TestApp.waitFor("row gone", () -> !rows(page(main, 2)).contains("Урай - Нефтеюганск"));
    }

    @Test
    public void emptyFieldsAreRefusedByTheForms() {
        CityPackActivity main = openFellowTravellers();
        showTab(main, 0, "Ханты-Мансийск - Сургут");
        String before = TestApp.http(mServer.url() + HOSTS, null);

        SingleFellowTravelActivity form = openForm(main, 0);
        // An empty start point is refused first. Once it is filled, an empty address is refused.
        // The form stays open and the hosts JSON is unchanged, so nothing was sent.
        fill(form, "", "Сургут", "ул. Мира, 1");
        TestApp.click(form.findViewById(R.id.action_ready_button));
        assertEquals("Укажите пункт отправления", ShadowToast.getTextOfLatestToast());
        text(form, R.id.start_point_edit_text, "Когалым");
        text(form, R.id.address_edit_text, "");
        TestApp.click(form.findViewById(R.id.action_ready_button));
        assertEquals("Укажите адрес отправления", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(before, TestApp.http(mServer.url() + HOSTS, null));

        shadowOf(main).clickMenuItem(R.id.actionbar_item_filter_id);
        TravelFilterActivity filter = TestApp.next(main, TravelFilterActivity.class);
        // An empty filter is refused with a toast and starts no results activity.
        TestApp.click(filter.findViewById(R.id.action_ready_button));
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(filter).getNextStartedActivity());
    }

    @Test
    public void creatingATravelNeedsAPhoneInTheProfile() {
        // A second user is created through TestApp.signUp instead of setUp's phone-bearing query.
        // Its create button must answer with the phone toast and start nothing.
        TestApp.signUp(mServer, "bob@example.com", "secret", "Bob");
        CityPackActivity main = TestApp.startSignedIn("bob@example.com", "secret");
        TestApp.openDrawerItem(main, "Попутчики");
        showTab(main, 1, "Нижневартовск - Ханты-Мансийск");
        TestApp.click(page(main, 1).findViewById(R.id.travel_create_button));
        assertEquals("Чтобы пользоваться попутчиками, укажите телефон в профиле", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private CityPackActivity openFellowTravellers() {
        CityPackActivity main = TestApp.startSignedIn(EMAIL, PASSWORD);
        TestApp.openDrawerItem(main, "Попутчики");
        return main;
    }

    /** Adds a request or proposal of the user from {@code from} to Сургут on the next day, through the API. */
    private void addOwnTravel(String kind, String from) {
        // The regex keeps only the accessToken value. If the login reply lacks it, replaceAll
        // returns the reply unchanged and the add call then fails the code-0 assertion.
        String login = TestApp.http(mServer.url() + "/api/v1/login?email=anna%40example.com&password=secret", null);
        String token = login.replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
        // LocalDate.toString gives yyyy-MM-dd, and "T12:00:00" is appended to make an ISO local
        // date-time for tomorrow at noon.
        String body = "startPoint=" + encode(from) + "&destination=" + encode("Сургут")
                + "&freePlaceCount=2&address=" + encode("ул. Мира, 1") + "&travelDate=" + LocalDate.now().plusDays(1)
                + "T12:00:00";
        // The exact reply {"code":0} is required, so any error code fails here.
        assertEquals("{\"code\":0}", TestApp.http(mServer.url() + kind + "/add?token=" + token, body));
    }

    private static String encode(String value) {
        // UTF-8 percent-encoding for form values. Spaces become '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static FellowsTabsPageFragment tabs(CityPackActivity main) {
        // This is null until the drawer has opened the section, which is why showTab waits on it.
        return (FellowsTabsPageFragment) main.getSupportFragmentManager()
                .findFragmentByTag(FellowsTabsPageFragment.TAG);
    }

    private static View page(CityPackActivity main, int index) {
        FellowsTabsPageFragment tabs = tabs(main);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>". A page
        // not created yet gives null, and page then returns null.
        Fragment page = tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return page == null ? null : page.getView();
    }

    /** Clicks the tab, waits for its list to show the text and returns the texts of its rows. */
    private static List<String> showTab(CityPackActivity main, int index, String text) {
        // The tab widget is only looked up once the tabs fragment and its view both exist.
        TestApp.waitFor("fellow travellers", () -> tabs(main) != null && tabs(main).getView() != null);
        TabWidget tabWidget = (TabWidget) tabs(main).getView().findViewById(R.id.tab_widget);
        TestApp.click(tabWidget.getChildTabViewAt(index));
        // Each poll looks the page up again and rebuilds its rows, because the list is filled
        // asynchronously after the tab click.
        TestApp.waitFor(text, () -> page(main, index) != null && rows(page(main, index)).contains(text));
        return rows(page(main, index));
    }

    /** The texts of all rows of the list under the root, shown or not. */
    private static List<String> rows(View root) {
        // Rows are built from the adapter with a null convertView, so rows that are off screen are
        // read too.
        ListView list = findList(root);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(TestApp.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static SingleFellowTravelActivity openForm(CityPackActivity main, int tab) {
        TestApp.click(page(main, tab).findViewById(R.id.travel_create_button));
        return TestApp.next(main, SingleFellowTravelActivity.class);
    }

    /** Fills the form, the date (a week on) and the time (09:15) through their pickers. */
    private static void fill(Activity form, String from, String to, String address) {
        text(form, R.id.start_point_edit_text, from);
        text(form, R.id.destination_edit_text, to);
        // Both pickers are committed through their positive buttons. Callers rely on the date
        // being now plus seven days and the time 09:15.
        pickDate(form, R.id.departure_date_text_view, LocalDate.now().plusDays(7));
        TestApp.click(form.findViewById(R.id.departure_time_text_view));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 15);
        TestApp.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        text(form, R.id.address_edit_text, address);
    }

    private static void submit(Activity form) {
        TestApp.click(form.findViewById(R.id.action_ready_button));
        // The wait ends only once the form is finishing. A refused save keeps it open and makes
        // the wait fail.
        TestApp.waitFor("form closed", form::isFinishing);
    }

    private static void pickDate(Activity activity, int viewId, LocalDate date) {
        TestApp.click(activity.findViewById(viewId));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate months run from 1 and DatePickerDialog months from 0, so March (3) is passed
        // as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        TestApp.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void text(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /** The first own travel's edit button, then the dialog's item (0 edit, 1 delete). */
    private static void chooseOperation(CityPackActivity main, int item) {
        ListView list = (ListView) page(main, 2).findViewById(R.id.travels_list_view);
        // getChildAt counts laid-out views, not adapter positions. Child 1 has to carry an edit
        // button, or findViewById on it returns null.
        TestApp.click(list.getChildAt(1).findViewById(R.id.travel_item_button_edit));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Lets the chosen operation's posted work run before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

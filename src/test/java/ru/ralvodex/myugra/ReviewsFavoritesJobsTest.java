/*
 * Drives the app under Robolectric against a StubServer started fresh for each test, walking
 * screens as a user would and then querying the server's HTTP API to check what it stored. Screens
 * are chained by helpers: openRow finds the list showing a row, clicks it and passes to next,
 * which builds the started activity from the recorded intent and keeps its controller in mScreens
 * so close can later pause, stop and destroy it. Options menus are rebuilt by optionsMenu on each
 * check, so menuItemShown and toggleAndClose see the favorite state as the screen currently
 * prepares it. heldFavourites and token read the server directly, logging in anew on each call, so
 * the server's state is what the screens are compared against.
 */
package ru.ralvodex.myugra;

import static ru.ralvodex.myugra.TestApp.findList;
import static ru.ralvodex.myugra.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.cards.CardsListActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.catalog.subcategories.CategoryActivity;
import ru.ralvodex.myugra.favorite.FavoritesListFragment;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.profile.RegisterActivity;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.ralvodex.myugra.review.AddReviewActivity;
import ru.ralvodex.myugra.review.EntityReviewUserListActivity;
import stubserver.StubServer;

/**
 * Reviews of a card and favorites of every kind, from the app's start against the server
 * stand-in: the screens and what the stand-in holds afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewsFavoritesJobsTest {

    /**
     * Credentials of the user created by signedIn and used again by token and heldFavourites; the
     * same password serves the other users made in reviewBy.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret";
    /**
     * These titles must equal the row texts the server's data produces, since openRow matches them
     * exactly and favoriteRows compares against them.
     */
    private static final String HOTEL = "Гостиница «Обь»";
    private static final String NEWS = "На набережной открылся новый каток";
    private static final String REPORT = "Концерт камерной музыки";
    private static final String ISSUE = "Журнал «Северный край», декабрь";
    private static final String FLAT = "2-комн. квартира";

    /**
     * Replaced in the middle of reviewFormRulesAndExpiredSession, so tearDown stops whichever
     * instance is current.
     */
    private StubServer mServer;
    /**
     * Filled by next and emptied by close; remove returns null for a screen not opened through
     * next or already closed, so close would then throw NullPointerException.
     */
    private final Map<Activity, ActivityController<?>> mScreens = new HashMap<>();

    @Before
    public void setUp() {
        // A new server per test keeps sign-ups, reviews and favourites from carrying over between
        // tests.
        mServer = TestApp.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signedInUserReadsAndAddsReviewsOfCard() {
        // Seeding a second user's review before the app starts gives the card a count of one and
        // the list a second row to sort against.
        reviewBy("bob@example.com", "Борис", "Хороший завтрак", 2);
        CityPackActivity main = signedIn();
        CardScreenActivity card = openCard(main);
        // Review stats arrive after the card screen is up, so the text is waited for rather than
        // asserted at once.
        TestApp.waitFor("review stats", () -> texts(card).contains("Все отзывы (1)"));

        EntityReviewUserListActivity reviews = openReviews(card);
        assertTrue(texts(reviews).containsAll(Arrays.asList("ГОСТИНИЦА «ОБЬ»", "Отзывов: 1", "Борис",
                "Хороший завтрак")));

        AddReviewActivity add = writeReview(reviews);
        ((EditText) add.findViewById(R.id.review_edit_text)).setText("Тихо и чисто");
        ((RatingBar) add.findViewById(R.id.review_rating_bar)).setRating(4);
        // a photo picked from the gallery
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(add).findItem(R.id.menu_item_add_photo));
        // Item 0 of the photo dialog leads to a chooser; the started list and the for-result list
        // are separate in the shadow, so both can be read after this click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(add).getNextStartedActivity().getAction());
        // A PNG from the server's data directory is returned as the picked image's Uri, which the
        // form then shows in its image view.
        File photo = new File(StubServer.DATA_DIR, "files/images/hotel.png").getAbsoluteFile();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        assertTrue(add.findViewById(R.id.review_image_view).isShown());
        TestApp.click(add.findViewById(R.id.action_ready_button));
        // The form finishing is the sign that the server accepted the review.
        TestApp.waitFor("review sent", add::isFinishing);
        // The list started the form for a result; delivering RESULT_OK by hand is what makes it
        // reload.
        shadowOf(reviews).receiveResult(shadowOf(reviews).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        TestApp.waitFor("new review", () -> texts(reviews).contains("Тихо и чисто"));
        // Both reviews were posted during the run, so each row's date is today's, formatted as
        // day, Russian month name and year.
        String today = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru")).format(new Date());
        assertTrue(texts(reviews).contains("Отзывов: 2"));
        ListView list = (ListView) reviews.findViewById(R.id.review_list_view);
        // Rows are expected newest first, each as author, date and text, even though Борис posted
        // first.
        assertEquals(Arrays.asList(Arrays.asList("Анна", today, "Тихо и чисто"),
                Arrays.asList("Борис", today, "Хороший завтрак")), rows(list));
        // Building row 0 afresh through the adapter checks the photo mark without depending on
        // what is drawn.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.review_image_view)
                .getVisibility());
        // The raw JSON confirms that the total rose to two and that the rating and an image were
        // stored with the text.
        String held = TestApp.http(mServer.url() + "/api/v1/reviews/card-hm-hotel-1", null);
        assertTrue(held, held.contains("\"total\":2")
                && held.contains("\"content\":\"Тихо и чисто\",\"rating\":4,\"image\""));

        // one review per user and card
        TestApp.click(reviews.findViewById(R.id.write_review_button));
        // A second attempt only shows a toast; no activity is started.
        assertEquals("Вы уже оставили отзыв", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(reviews).peekNextStartedActivity());
    }

    @Test
    public void reviewFormRulesAndExpiredSession() {
        CityPackActivity main = signedIn();
        EntityReviewUserListActivity reviews = openReviews(openCard(main));
        AddReviewActivity add = writeReview(reviews);
        // With both fields empty the text check fires first; the rating check is reached only once
        // text is set.
        TestApp.click(add.findViewById(R.id.action_ready_button));
        assertEquals("Напишите текст отзыва", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.review_edit_text)).setText("Тихо");
        TestApp.click(add.findViewById(R.id.action_ready_button));
        assertEquals("Поставьте оценку", ShadowToast.getTextOfLatestToast());

        // a new stand-in on the same port knows no session: the app sends the user to sign in again
        int port = Integer.parseInt(mServer.url().replaceAll(".*:", ""));
        // The port is what is left after dropping everything through the last colon, e.g. a URL
        // ending in ":8123" gives 8123, so the restarted server answers at the address the app
        // already uses.
        mServer.stop();
        mServer = StubServer.start(port);
        ((RatingBar) add.findViewById(R.id.review_rating_bar)).setRating(5);
        TestApp.click(add.findViewById(R.id.action_ready_button));
        // The send is asynchronous, so the test waits for an activity to be started instead of for
        // the form to finish.
        TestApp.waitFor("sign-in screen", () -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Сеанс завершён, войдите снова", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestReadsReviewsAndIsSentToRegisterForFavorites() {
        reviewBy("bob@example.com", "Борис", "Хороший завтрак", 2);
        CityPackActivity main = TestApp.startAsGuest();
        CardScreenActivity card = openCard(main);
        // A guest sees no add-to-favorites item and, below, no write button, yet can still read
        // reviews.
        assertFalse(menuItemShown(card, R.id.card_screen_add_to_favorites_item));
        EntityReviewUserListActivity reviews = openReviews(card);
        assertTrue(texts(reviews).contains("Хороший завтрак"));
        assertFalse(reviews.findViewById(R.id.write_review_button).isShown());

        TestApp.openDrawerItem(main, "Избранное");
        // For a guest, opening favorites shows a dialog whose positive button leads to
        // registration.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TestApp.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoritesOfEveryKindAddedAndRemovedFromTheirScreens() {
        CityPackActivity main = signedIn();
        // Each toggle returns only once the menu has flipped to the opposite item, so the five
        // adds happen one after another.
        toggleAndClose(openCard(main), true);
        toggleAndClose(openFromDrawer(main, "Новости", NEWS, PublicationScreenActivity.class), true);
        toggleAndClose(openFromDrawer(main, "Фоторепортажи", REPORT, PhotoReportScreenActivity.class), true);
        toggleAndClose(openFromDrawer(main, "Журнал", ISSUE, MagazineScreenActivity.class), true);
        toggleAndClose(openFlat(main), true);
        // heldFavourites joins ids in the fixed kind order cards, publications, photoreports,
        // magazines, estateCards, which sets this string's order whatever the order of adding.
        TestApp.waitFor("stand-in favourites", () -> heldFavourites().equals(
                "card-hm-hotel-1 pub-hm-news-1 report-hm-1 mag-issue-12 estate-hm-flat-1"));

        TestApp.openDrawerItem(main, "Избранное");
        // Ten rows are five upper-case section titles, each followed by its one item, in the
        // screen's own section order rather than the order of adding.
        TestApp.waitFor("favorites screen", () -> favoriteRows(main).size() == 10);
        assertEquals(Arrays.asList("НЕДВИЖИМОСТЬ", FLAT, "МЕСТА", HOTEL, "ФОТОРЕПОРТАЖИ", REPORT,
                "ЖУРНАЛ", ISSUE, "НОВОСТИ", NEWS), favoriteRows(main));

        // each one opens from the favorites screen and is removed there
        Object[][] screens = {{FLAT, RealtyActivity.class}, {HOTEL, CardScreenActivity.class},
                {REPORT, PhotoReportScreenActivity.class}, {ISSUE, MagazineScreenActivity.class},
                {NEWS, PublicationScreenActivity.class}};
        // Each pass waits for the row to be back on the list, opens it, removes it through that
        // screen's menu and waits for it to vanish before the next.
        for (Object[] screen : screens) {
            TestApp.waitFor("favorite " + screen[0], () -> favoriteRows(main).contains(screen[0]));
            // Class literals come out of the Object array typed as Object, so the cast is
            // unchecked.
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) screen[1];
            toggleAndClose(openRow(main, (String) screen[0], type), false);
            TestApp.waitFor("removed " + screen[0], () -> !favoriteRows(main).contains(screen[0]));
        }
        // String.join over no ids gives the empty string, so this holds only when every kind's
        // array is empty.
        TestApp.waitFor("stand-in favourites removed", () -> heldFavourites().isEmpty());
    }

    @Test
    public void favoriteChangesMadeOfflineArePushedAtNextStart() {
        CityPackActivity main = signedIn();
        // the card stays open while the news is added, and its own menu still offers to add it
        CardScreenActivity card = openCard(main);
        // Done while the server is reachable, so the news is on the server before the app goes
        // offline.
        toggleAndClose(openFromDrawer(main, "Новости", NEWS, PublicationScreenActivity.class), true);
        TestApp.waitFor("news pushed", () -> heldFavourites().equals("pub-hm-news-1"));

        // offline: the app is pointed at a closed port; the stand-in itself runs on, as a new one
        // would have forgotten the user's session
        StubServer closed = StubServer.start(0);
        // A server started on port 0 and stopped at once leaves a URL for a port that nothing
        // listens on.
        closed.stop();
        // Switching this property to the closed address makes the card add and news removal below
        // happen without reaching the server.
        System.setProperty("myugra.server", closed.url());
        toggleAndClose(card, true);
        TestApp.openDrawerItem(main, "Избранное");
        toggleAndClose(openRow(main, NEWS, PublicationScreenActivity.class), false);
        // Locally the hotel is now listed and the news is gone, even though no request got
        // through.
        TestApp.waitFor("favorites screen", () -> favoriteRows(main).equals(Arrays.asList("МЕСТА", HOTEL)));
        // The server still holds only the news, confirming that neither offline change was sent.
        assertEquals("pub-hm-news-1", heldFavourites());

        // With the address restored, a new launch runs the start flow; the server then holding
        // only the card shows both queued changes were replayed.
        System.setProperty("myugra.server", mServer.url());
        MainActivity start = TestApp.launch();
        next(start, CityPackActivity.class);
        TestApp.waitFor("log pushed", () -> heldFavourites().equals("card-hm-hotel-1"));
    }

    @Test
    public void serverFavoritesComeBackAfterSignIn() {
        // Favourites are added through the API before the app signs in, so they can only reach the
        // screen by being fetched.
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        String token = token(EMAIL);
        for (String favourite : new String[]{"card/card-hm-hotel-1", "publication/pub-hm-news-1",
                "photoreport/report-hm-1", "magazine/mag-issue-12", "estate/estate-hm-flat-1"}) {
            // Each path is kind and id; the responses are not checked here.
            TestApp.http(mServer.url() + "/api/v1/user/fav/add/" + favourite + "?token=" + token, null);
        }
        CityPackActivity main = TestApp.startSignedIn(EMAIL, PASSWORD);
        // realty favorites show once the realty catalog has been seen (it is read from its cache)
        openFlat(main);
        TestApp.openDrawerItem(main, "Избранное");
        // Same ten-row layout and order as in the test that adds favourites from their screens.
        TestApp.waitFor("favorites screen", () -> favoriteRows(main).size() == 10);
        assertEquals(Arrays.asList("НЕДВИЖИМОСТЬ", FLAT, "МЕСТА", HOTEL, "ФОТОРЕПОРТАЖИ", REPORT,
                "ЖУРНАЛ", ISSUE, "НОВОСТИ", NEWS), favoriteRows(main));
    }

    private CityPackActivity signedIn() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        return TestApp.startSignedIn(EMAIL, PASSWORD);
    }

    /** A review of the hotel card posted to the stand-in by another user, signed up for it. */
    private void reviewBy(String email, String name, String content, int rating) {
        // Signs the reviewer up, takes a token from a login and posts the review as form data;
        // {"code":0} is the exact body expected on success.
        TestApp.signUp(mServer, email, PASSWORD, name);
        assertEquals("{\"code\":0}", TestApp.http(mServer.url() + "/api/v1/user/reviews/add/card/card-hm-hotel-1?token="
                + token(email), "content=" + Uri.encode(content) + "&rating=" + rating));
    }

    private String token(String email) {
        String login = TestApp.http(mServer.url() + "/api/v1/login?email=" + email + "&password=" + PASSWORD, null);
        // The regex keeps only the accessToken value; if the response has no such field,
        // replaceAll returns it unchanged.
        return login.replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
    }

    /** The ids of the user's favourites as the stand-in holds them, by kind. */
    private String heldFavourites() {
        // A fresh login on every call gives the token for reading the user's record.
        String user = TestApp.http(mServer.url() + "/api/v1/user?token=" + token(EMAIL), null);
        List<String> ids = new ArrayList<>();
        try {
            JSONObject favourites = new JSONObject(user).getJSONObject("favourites");
            for (String kind : new String[]{"cards", "publications", "photoreports", "magazines", "estateCards"}) {
                JSONArray entities = favourites.getJSONArray(kind);
                for (int i = 0; i < entities.length(); i++) {
                    // An entry may be an object carrying _id or a bare id string; optJSONObject
                    // returns null for the latter, and getString reads it instead.
                    JSONObject entity = entities.optJSONObject(i);
                    ids.add(entity != null ? entity.getString("_id") : entities.getString(i));
                }
            }
        } catch (JSONException e) {
            // A missing key or a malformed body fails the test with the raw response as its
            // message.
            throw new AssertionError(user, e);
        }
        return String.join(" ", ids);
    }

    private CardScreenActivity openCard(CityPackActivity main) {
        TestApp.openDrawerItem(main, "Все категории");
        // The hotel is reached through the drawer's category list, then the accommodation
        // category, then the hotel list.
        CategoryActivity category = openRow(main, "Размещение", CategoryActivity.class);
        CardsListActivity cards = openRow(category, "Гостиницы", CardsListActivity.class);
        return openRow(cards, HOTEL, CardScreenActivity.class);
    }

    private EntityReviewUserListActivity openReviews(CardScreenActivity card) {
        TestApp.click(card.findViewById(R.id.card_screen_reviews));
        EntityReviewUserListActivity reviews = next(card, EntityReviewUserListActivity.class);
        // An empty summary means the reviews have not loaded; openReviews returns only once it has
        // text.
        TestApp.waitFor("reviews", () -> ((TextView) reviews.findViewById(R.id.review_summary_text_view))
                .getText().length() > 0);
        return reviews;
    }

    private AddReviewActivity writeReview(EntityReviewUserListActivity reviews) {
        TestApp.click(reviews.findViewById(R.id.write_review_button));
        AddReviewActivity add = next(reviews, AddReviewActivity.class);
        // The form heading repeats the card title in capitals, showing which entity the review is
        // for.
        assertTrue(texts(add).contains("ГОСТИНИЦА «ОБЬ»"));
        return add;
    }

    private Activity openFromDrawer(CityPackActivity main, String item, String row,
                                           Class<? extends Activity> type) {
        TestApp.openDrawerItem(main, item);
        return openRow(main, row, type);
    }

    private RealtyActivity openFlat(CityPackActivity main) {
        TestApp.openDrawerItem(main, "Недвижимость");
        RealtyListActivity flats = openRow(main, "Квартиры", RealtyListActivity.class);
        return openRow(flats, FLAT, RealtyActivity.class);
    }

    /** Brings up the screen that {@code from} starts, as TestApp.next, keeping it to close later. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for a start to be recorded, then consumes it, so each started activity is handed
        // out once.
        TestApp.waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; keeping the controller lets
        // close unwind it later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mScreens.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves the screen as the back key does. */
    private void close(Activity screen) {
        // Removing the entry both forgets the screen and yields its controller; idling runs
        // main-thread work posted during destroy.
        mScreens.remove(screen).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown list row with the text and brings up the screen it starts. */
    private <T extends Activity> T openRow(Activity from, String text, Class<T> type) {
        // The row may appear only after loading, so it is waited for; the list is then looked up
        // again because the wait does not keep it.
        TestApp.waitFor(text, () -> listShowing(from, text) != null);
        TestApp.clickListItem(listShowing(from, text), text);
        T screen = next(from, type);
        // The new screen counts as ready once its texts include the clicked row's text.
        TestApp.waitFor(text + " screen", () -> texts(screen).contains(text));
        return screen;
    }

    /**
     * Chooses add to (or remove from) favorites in the screen's options menu, waits for the result
     * and leaves the screen.
     */
    private void toggleAndClose(Activity activity, boolean add) {
        // The realty screen uses its own menu ids, while every other screen uses the card screen's
        // ids.
        boolean realty = activity instanceof RealtyActivity;
        int addId = realty ? R.id.realty_screen_add_to_favorites_item : R.id.card_screen_add_to_favorites_item;
        int removeId = realty ? R.id.realty_screen_remove_from_favorites_item
                : R.id.card_screen_remove_from_favorites_item;
        TestApp.waitFor("menu item", () -> menuItemShown(activity, add ? addId : removeId));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                optionsMenu(activity).findItem(add ? addId : removeId));
        // The operation counts as done when the opposite item shows, e.g. after an add the remove
        // item becomes visible.
        TestApp.waitFor("favorite operation", () -> menuItemShown(activity, add ? removeId : addId));
        close(activity);
    }

    private static boolean menuItemShown(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        // findItem gives null when the menu lacks the id, which counts as not shown.
        return item != null && item.isVisible();
    }

    /** The options menu as the activity and its fragments build and prepare it. */
    private static Menu optionsMenu(Activity activity) {
        // PopupMenu supplies a real Menu to fill; calling the panel create and prepare hooks, as
        // the system does before showing the options menu, lets fragments add and adjust items
        // too.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Every row of the favorites list (not only the ones drawn), as the first text each shows. */
    private static List<String> favoriteRows(CityPackActivity main) {
        List<String> rows = new ArrayList<>();
        // Returns an empty list while the fragment is absent or has no view, so waits on it keep
        // polling instead of failing.
        Fragment favorites = main.getSupportFragmentManager().findFragmentByTag(FavoritesListFragment.TAG);
        if (favorites != null && favorites.getView() != null) {
            for (List<String> row : rows((ListView) favorites.getView())) {
                // A row with no text becomes "" so the list keeps one entry per row.
                rows.add(row.isEmpty() ? "" : row.get(0));
            }
        }
        return rows;
    }

    /** The texts of every row of the list, not only of the ones drawn. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView inflates each row afresh, so rows off screen are included
            // too.
            rows.add(TestApp.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The shown list of the activity that has a row with the text, or null. */
    private static ListView listShowing(Activity activity, String text) {
        // The search starts at the decor view, so lists inside fragments are found as well.
        return findList(activity.getWindow().getDecorView(), text);
    }
}

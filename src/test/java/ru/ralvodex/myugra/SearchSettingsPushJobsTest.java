/*
 * Robolectric tests that drive the app from its start screens against a fresh stub server,
 * covering action-bar search, settings, contacts, a card's web page and push notifications. Each
 * test gets its own server from setUp, and tearDown stops it. Searches go through search, which
 * types into the options menu's SearchView and waits until the result rows contain the query;
 * openResult then clicks a row and brings up the started screen through TestApp.next. Pushes go
 * through push and deliver: any shown notifications are cleared, the GCM broadcast is sent, the
 * looper is idled, and the started GcmIntentService is built and run by hand. optionsMenu and find
 * inspect menus and view trees that the tests cannot reach directly.
 */
package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.contactus.ContactUsFragment;
import ru.ralvodex.myugra.contactus.ContactUsMapActivity;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.profile.RegisterActivity;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.my.MyRealtyApplicationsActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.ralvodex.myugra.www.WebActivity;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import stubserver.StubServer;
import stubserver.UserRoutes;

/**
 * Jobs from the app's start against the server stand-in: search from the action bar, settings,
 * contacts, a web page and push notifications; then the rules of search and pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsPushJobsTest {

    /**
     * A new server is set up for each test, so no test sees users or push tokens left by another;
     * searchRules stops this server itself partway through to make requests fail.
     */
    private StubServer mServer;

    @Before
    public void setUp() {
        // startServer binds a free port and sets the "myugra.server" property, so the app started
        // later in the test talks to this instance.
        mServer = TestApp.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The catalog's search item: typed text brings the server's results, each opens its screen. */
    @Test
    public void catalogSearchShowsAndOpensResults() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        // waitForTexts needs strictly more visible texts than the count, so 3 means at least four
        // texts are shown before the drawer is touched.
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Все категории");
        waitForTexts(cityPack, 5);

        // search returns only after a row shows the query, so the count checks the stub's full
        // answer for "концерт" rather than a partly filled list.
        ListView results = search(cityPack, "концерт");
        assertEquals(2, results.getCount());
        // Rows 0 and 1 carry the same title and differ only in the screen they open; TestApp.next
        // checks the started class, so the class argument is what tells them apart.
        openResult(cityPack, results, 0, PublicationScreenActivity.class, "Концерт камерной музыки");
        openResult(cityPack, results, 1, PhotoReportScreenActivity.class, "Концерт камерной музыки");

        // The search item is still expanded from the first query, so search leaves it open and
        // refills the same results list.
        results = search(cityPack, "северн");
        assertEquals(4, results.getCount());
        openResult(cityPack, results, 0, MagazineScreenActivity.class, "Журнал «Северный край», декабрь");
        openResult(cityPack, results, 2, CardScreenActivity.class, "Кафе «Северное сияние»");
    }

    /** Realty search in a realty list (SearchActivity) finds the cached listings by title. */
    @Test
    public void realtySearchShowsAndOpensResults() {
        // The user is registered and confirmed through the stub's HTTP API first, so the login
        // form in startSignedIn has an account to accept.
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Недвижимость");
        waitForTexts(cityPack, 5);
        // Realty search lives in RealtyListActivity's own options menu, so the test first opens a
        // realty type from the section's list.
        TestApp.clickListItem((ListView) cityPack.findViewById(R.id.simple_list_view), "Квартиры");
        RealtyListActivity list = TestApp.next(cityPack, RealtyListActivity.class);
        waitForTexts(list, 3);

        ListView results = search(list, "2-комн");
        assertEquals(1, results.getCount());
        openResult(list, results, 0, RealtyActivity.class, "2-комн. квартира");
    }

    /** A card's site button opens the web page screen on the card's address. */
    @Test
    public void webPageOpensCardSite() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Все категории");
        waitForTexts(cityPack, 5);
        // The query keeps the guillemets; it matches because row texts are lowercased before the
        // comparison in search.
        ListView results = search(cityPack, "«обь»");
        CardScreenActivity card = openResult(cityPack, results, 0, CardScreenActivity.class,
                "Гостиница «Обь»");
        TestApp.click(card.findViewById(R.id.card_screen_site));
        WebActivity web = TestApp.next(card, WebActivity.class);
        // find walks the web screen's view tree depth-first and returns the first WebView, whose
        // shadow records the URL it was last asked to load.
        WebView page = find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("http://hotel-ob.example.com", shadowOf(page).getLastLoadedUrl());
    }

    /** Settings: cache size shown and cleared, toggles kept, log out drops the push token. */
    @Test
    public void settingsClearCacheTogglesAndLogout() throws Exception {
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        waitForTexts(cityPack, 3);
        // global settings loaded at start, kept where the banners read them
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(cityPack)
                .getInt(GlobalSetting.INTERVAL_ROTATSYY_BANNEROV, -1));
        // The stub's user routes keep the push tokens per user; tokens flattens them for the waits
        // below.
        UserRoutes users = mServer.routes(UserRoutes.class);
        // The token is registered in the background after the signed-in start, so the test polls
        // instead of checking once.
        TestApp.waitFor("push token added", () -> !tokens(users).isEmpty());

        File cached = new File(cityPack.getCacheDir(), "img/cached.png");
        cached.getParentFile().mkdirs();
        // 3 * 1024 * 1024 = 3,145,728 zero bytes under the cache dir, so the size text is expected
        // to begin with the digit 3.
        Files.write(cached.toPath(), new byte[3 * 1024 * 1024]);
        TestApp.openDrawerItem(cityPack, "Настройки");
        // The settings screen is built asynchronously, so the wait needs its view to exist and
        // also be shown.
        TestApp.waitFor("settings", () -> cityPack.findViewById(R.id.cache_size_text_view) != null
                && cityPack.findViewById(R.id.cache_size_text_view).isShown());
        TextView size = cityPack.findViewById(R.id.cache_size_text_view);
        assertTrue(size.getText().toString(), size.getText().toString().startsWith("3"));
        TestApp.click(cityPack.findViewById(R.id.clear_cache_layout));
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The same TextView is polled until it refreshes to a value beginning with 0; the file
        // check then shows the clear deleted files and did not just reset the label.
        TestApp.waitFor("cache cleared", () -> size.getText().toString().startsWith("0"));
        assertFalse(cached.exists());

        // Each toggle is clicked once; the later checks expect all three unchecked, which holds
        // only if each one starts checked.
        TestApp.click(cityPack.findViewById(R.id.geolocations_button));
        TestApp.click(cityPack.findViewById(R.id.gcm_notification_button));
        TestApp.click(cityPack.findViewById(R.id.notification_vibration_button));

        // the office map reads the geolocation setting: no "my location" item
        TestApp.openDrawerItem(cityPack, "Контакты");
        ContactUsMapActivity map = openContactsMap(cityPack);
        assertFalse(optionsMenu(map).findItem(R.id.map_menu_location_item_id).isVisible());

        // Reopening settings rebuilds the screen, so the checks below read the saved toggle states
        // and not the views clicked earlier.
        TestApp.openDrawerItem(cityPack, "Настройки");
        TestApp.waitFor("settings again", () -> cityPack.findViewById(R.id.logout_text_view) != null
                && cityPack.findViewById(R.id.logout_text_view).isShown());
        assertFalse(((ToggleButton) cityPack.findViewById(R.id.geolocations_button)).isChecked());
        assertFalse(((ToggleButton) cityPack.findViewById(R.id.gcm_notification_button)).isChecked());
        assertFalse(((ToggleButton) cityPack.findViewById(R.id.notification_vibration_button)).isChecked());

        TestApp.click(cityPack.findViewById(R.id.logout_text_view));
        TestApp.next(cityPack, MainActivity.class);
        // Logging out must remove the token on the server, so the test waits until no user has a
        // token left.
        TestApp.waitFor("push token removed", () -> tokens(users).isEmpty());
    }

    /** Contacts: share, rate, the author's link and the contact dialog send their intents; the map opens. */
    @Test
    public void contactsSendIntentsAndShowOfficeOnMap() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Контакты");
        TestApp.waitFor("contacts", () -> cityPack.findViewById(R.id.rate_button) != null
                && cityPack.findViewById(R.id.rate_button).isShown());

        // Started activities are queued on the shadow; each getNextStartedActivity call takes the
        // oldest one, so the checks below must follow the order of the clicks.
        shadowOf(cityPack).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(cityPack).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Ханты-Мансийск")
                && text.contains("details?id=ru.ralvodex.myugra") && text.contains("http://portal.example"));

        TestApp.click(cityPack.findViewById(R.id.rate_button));
        assertEquals("market://details?id=ru.ralvodex.myugra",
                shadowOf(cityPack).getNextStartedActivity().getDataString());
        TestApp.click(cityPack.findViewById(R.id.contact_us_author));
        assertEquals("http://developer.example", shadowOf(cityPack).getNextStartedActivity().getDataString());

        TestApp.click(cityPack.findViewById(R.id.contact_us_contact_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView contacts = find(dialog.getWindow().getDecorView(), ListView.class);
        TestApp.clickListItem(contacts, ContactUsFragment.EMAIL);
        // The started intent carries the mail intent in its EXTRA_INTENT extra, so the mailto
        // address is read from the inner intent.
        Intent mail = shadowOf(cityPack).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + ContactUsFragment.EMAIL, mail.getDataString());
        // The dialog is dismissed so that the map preview's touches below do not land on it.
        dialog.dismiss();

        ContactUsMapActivity map = openContactsMap(cityPack);
        // This guest has the default settings, so the location item shows here, unlike in the
        // settings test where geolocation is off.
        assertTrue(optionsMenu(map).findItem(R.id.map_menu_location_item_id).isVisible());
        GeoPoint center = ((MapView) map.findViewById(R.id.map_view)).getMapController().getMapCenter();
        assertEquals(61.003206, center.getLat(), 1e-6);
        assertEquals(68.99789, center.getLon(), 1e-6);
    }

    /** A push goes through the receiver and the service to a notification that opens its card. */
    @Test
    public void pushShowsNotificationOpeningItsScreen() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        waitForTexts(cityPack, 3);
        Notification notification = push(cityPack, "{\"card\":\"card-hm-museum\"}");
        assertEquals("Новая выставка", shadowOf(notification).getContentTitle().toString());
        assertEquals("Открыта с понедельника", shadowOf(notification).getContentText().toString());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(CityPackActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent screen = stack[stack.length - 1];
        CardScreenActivity card = Robolectric.buildActivity(CardScreenActivity.class, screen).setup().get();
        waitForTexts(card, 1);
        assertTrue(TestApp.visibleTexts(card.getWindow().getDecorView()).contains("Музей природы и человека"));
    }

    /** Search rules: short submits are refused, an empty or failed answer says so, guests can't search realty. */
    @Test
    public void searchRules() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Все категории");
        waitForTexts(cityPack, 5);
        // The id is used exactly as the app declares it.
        MenuItem item = shadowOf(cityPack).getOptionsMenu().findItem(R.id.actionbar_seach_item_id);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        // Submitting with true runs the app's submit path, which rejects a two-character query
        // with a toast.
        searchView.setQuery("ко", true);
        assertEquals("Введите не менее трёх символов", ShadowToast.getTextOfLatestToast());
        searchView.setQuery("жираф", true);
        // The answer arrives on the main looper later, so the latest toast is polled.
        TestApp.waitFor("nothing found", () -> "Ничего не найдено".equals(ShadowToast.getTextOfLatestToast()));
        // Collapsing first lets the realty section set up its own menu state.
        item.collapseActionView();

        TestApp.openDrawerItem(cityPack, "Недвижимость");
        waitForTexts(cityPack, 5);
        Menu menu = shadowOf(cityPack).getOptionsMenu();
        assertFalse(menu.findItem(R.id.actionbar_seach_item_id).isVisible());
        shadowOf(cityPack).clickMenuItem(R.id.actionbar_seach_guest_item_id);
        // Confirming the guest's prompt must lead to the register screen.
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(cityPack).getNextStartedActivity().getComponent().getClassName());

        // offline, a failed search ends its progress with the app's message
        TestApp.openDrawerItem(cityPack, "Все категории");
        waitForTexts(cityPack, 5);
        // With the server gone, the next search request fails.
        mServer.stop();
        item = shadowOf(cityPack).getOptionsMenu().findItem(R.id.actionbar_seach_item_id);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("музей", true);
        TestApp.waitFor("search failed", () -> "Не удалось загрузить данные".equals(ShadowToast.getTextOfLatestToast()));
        // The results list stays shown after the failure instead of being hidden.
        assertTrue(cityPack.findViewById(R.id.search_results_listview).isShown());
    }

    /** Push rules: vibration follows its setting; with pushes off nothing is shown. */
    @Test
    public void pushRules() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        waitForTexts(cityPack, 3);
        // Vibration is on by default, so the notification carries a vibration pattern.
        assertTrue(push(cityPack, "{\"publication\":\"pub-hm-news-1\"}").vibrate != null);

        TestApp.openDrawerItem(cityPack, "Настройки");
        TestApp.waitFor("settings", () -> cityPack.findViewById(R.id.logout_text_view) != null
                && cityPack.findViewById(R.id.logout_text_view).isShown());
        TestApp.click(cityPack.findViewById(R.id.notification_vibration_button));
        assertNull(push(cityPack, "{\"magazine\":\"mag-issue-12\"}").vibrate);
        // a removed realty application opens the user's applications
        Notification removed = push(cityPack,
                "{\"realtyApplication\":{\"_id\":\"app-1\",\"applicationState\":\"remove\"}}");
        Intent[] stack = shadowOf(removed.contentIntent).getSavedIntents();
        assertEquals(MyRealtyApplicationsActivity.class.getName(),
                stack[stack.length - 1].getComponent().getClassName());

        // With pushes off no notification appears, so the test cannot wait for one; it waits for
        // the service's wake lock to be released instead.
        TestApp.click(cityPack.findViewById(R.id.gcm_notification_button));
        NotificationManager notifications = (NotificationManager) cityPack.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means an empty list afterwards can come only from this push.
        notifications.cancelAll();
        deliver(cityPack, "{\"card\":\"card-hm-museum\"}");
        TestApp.waitFor("push handled", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * The activity's class name labels the timeout message.
     */
    private static void waitForTexts(Activity activity, int count) {
        TestApp.waitFor(activity.getClass().getSimpleName(),
                () -> TestApp.visibleTexts(activity.getWindow().getDecorView()).size() > count);
    }

    private static <T extends Activity> T openResult(Activity from, ListView results, int position,
                                                        Class<T> screen, String title) {
        // A new row view is made through the adapter and passed to performItemClick, so the click
        // does not depend on which rows are laid out on screen.
        results.performItemClick(results.getAdapter().getView(position, null, results), position,
                results.getItemIdAtPosition(position));
        // TestApp.next takes the activity that from started, so each openResult call uses up one
        // started intent.
        T opened = TestApp.next(from, screen);
        waitForTexts(opened, 1);
        List<String> texts = TestApp.visibleTexts(opened.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(title));
        return opened;
    }

    /** Expands the action bar's search item, types the query and waits for the results. */
    private static ListView search(Activity activity, String query) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.actionbar_seach_item_id);
        // A second search on the same screen finds the item already expanded and skips expanding
        // it again.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
        }
        TestApp.waitFor("search screen", () -> activity.findViewById(R.id.search_results_listview) != null);
        ListView results = ((ListViewWithUpButton) activity.findViewById(R.id.search_results_listview))
                .getListView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        // Row text is lowercased but the query is not, so callers must pass a lowercase query:
        // "северн" matches "Журнал «Северный край», декабрь" once that title is lowercased.
        TestApp.waitFor("results of " + query, () -> results.getCount() > 0
                && rows(results).toString().toLowerCase().contains(query));
        return results;
    }

    /**
     * Every adapter position gets a fresh row view, so rows outside the visible part of the list
     * are included.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.addAll(TestApp.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Taps the contacts screen's map preview and brings up the office map. */
    private static ContactUsMapActivity openContactsMap(CityPackActivity cityPack) {
        TestApp.waitFor("contacts", () -> cityPack.findViewById(R.id.contact_us_map_preview) != null
                && cityPack.findViewById(R.id.contact_us_map_preview).isShown());
        View preview = cityPack.findViewById(R.id.contact_us_map_preview);
        // A down and an up at the same point (20, 20) with zero times make a tap inside the
        // preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        ContactUsMapActivity map = TestApp.next(cityPack, ContactUsMapActivity.class);
        TestApp.waitFor("map", () -> map.findViewById(R.id.map_view) != null);
        return map;
    }

    /** The activity's options menu as the window builds it (the map screen doesn't call super). */
    private static Menu optionsMenu(Activity activity) {
        // A PopupMenu gives an empty Menu bound to the activity; running create and then prepare
        // applies the visibility rules the activity sets in onPrepareOptionsMenu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The result concatenates every user's token list, keeps duplicates and is empty when no user
     * has a token.
     */
    private static List<String> tokens(UserRoutes users) {
        List<String> all = new ArrayList<>();
        for (List<String> list : users.pushTokens().values()) {
            all.addAll(list);
        }
        return all;
    }

    /** Delivers a push as the system would and waits for the notification it posts. */
    private static Notification push(Activity activity, String resources) {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes get(0) below the notification posted by this push.
        notifications.cancelAll();
        deliver(activity, resources);
        TestApp.waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** The GCM intent broadcast to the app's receiver, then the service it starts run. */
    private static void deliver(Activity activity, String resources) {
        // The broadcast carries the GCM receive action, the app's package as its category, and the
        // title, message and resources extras the service reads.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory("ru.ralvodex.myugra");
        gcm.putExtra("title", "Новая выставка");
        gcm.putExtra("message", "Открыта с понедельника");
        gcm.putExtra("resources", resources);
        Application app = activity.getApplication();
        // Clearing the started services makes getNextStartedService return the service started by
        // this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(gcm);
        // Idling the main looper runs the receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service is only recorded as started, so it is built and given one start command here
        // with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * The search is depth-first and pre-order, with the root checked first; it returns the first
     * view of the type, or null when none is under the root.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

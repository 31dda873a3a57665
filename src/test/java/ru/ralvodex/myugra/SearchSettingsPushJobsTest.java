package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.contactus.ContactUsFragment;
import ru.ralvodex.myugra.contactus.ContactUsMapActivity;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import stubserver.StubServer;
import stubserver.UserRoutes;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsPushJobsTest {

    private StubServer mServer;

    @Before
    public void setUp() {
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
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Все категории");
        waitForTexts(cityPack, 5);

        ListView results = search(cityPack, "концерт");
        assertEquals(2, results.getCount());
        openResult(cityPack, results, 0, PublicationScreenActivity.class, "Концерт камерной музыки");
        openResult(cityPack, results, 1, PhotoReportScreenActivity.class, "Концерт камерной музыки");

        results = search(cityPack, "северн");
        System.out.println("== rows " + rows(results));
        openResult(cityPack, results, 0, MagazineScreenActivity.class, "Журнал «Северный край», декабрь");
        openResult(cityPack, results, 2, CardScreenActivity.class, "Кафе «Северное сияние»");
    }

    /** Realty search in a realty list (SearchActivity) finds the cached listings by title. */
    @Test
    public void realtySearchShowsAndOpensResults() {
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        waitForTexts(cityPack, 3);
        TestApp.openDrawerItem(cityPack, "Недвижимость");
        waitForTexts(cityPack, 5);
        System.out.println("== realty " + TestApp.visibleTexts(cityPack.getWindow().getDecorView()));
        TestApp.clickListItem((ListView) cityPack.findViewById(R.id.simple_list_view), "Квартиры");
        RealtyListActivity list = TestApp.next(cityPack, RealtyListActivity.class);
        waitForTexts(list, 3);
        System.out.println("== list " + TestApp.visibleTexts(list.getWindow().getDecorView()));

        ListView results = search(list, "2-комн");
        System.out.println("== rows " + rows(results));
        assertEquals(1, results.getCount());
        openResult(list, results, 0, RealtyActivity.class, "2-комн. квартира");
    }

    /** Settings: cache size shown and cleared, toggles kept, log out drops the push token. */
    @Test
    public void settingsClearCacheTogglesAndLogout() throws Exception {
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        waitForTexts(cityPack, 3);
        UserRoutes users = mServer.routes(UserRoutes.class);
        TestApp.waitFor("push token added", () -> !tokens(users).isEmpty());
        System.out.println("== tokens " + users.pushTokens());

        java.io.File cached = new java.io.File(cityPack.getCacheDir(), "img/cached.png");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[3 * 1024 * 1024]);
        TestApp.openDrawerItem(cityPack, "Настройки");
        TestApp.waitFor("settings", () -> cityPack.findViewById(R.id.cache_size_text_view) != null
                && cityPack.findViewById(R.id.cache_size_text_view).isShown());
        TextView size = cityPack.findViewById(R.id.cache_size_text_view);
        System.out.println("== settings " + TestApp.visibleTexts(cityPack.getWindow().getDecorView()));
        assertTrue(size.getText().toString(), size.getText().toString().startsWith("3"));
        TestApp.click(cityPack.findViewById(R.id.clear_cache_layout));
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        TestApp.waitFor("cache cleared", () -> size.getText().toString().startsWith("0"));
        assertFalse(cached.exists());

        TestApp.click(cityPack.findViewById(R.id.geolocations_button));
        TestApp.click(cityPack.findViewById(R.id.gcm_notification_button));
        TestApp.click(cityPack.findViewById(R.id.notification_vibration_button));
        IManagerFactory factory = (IManagerFactory) cityPack.getApplication();
        assertFalse(factory.getSettingsManager().isGeolocationEnabled());
        assertFalse(factory.getSettingsManager().isGcmNotificationEnabled());
        assertFalse(factory.getSettingsManager().isNotificationVibrationEnabled());

        TestApp.click(cityPack.findViewById(R.id.logout_text_view));
        TestApp.next(cityPack, MainActivity.class);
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
        System.out.println("== contacts " + TestApp.visibleTexts(cityPack.getWindow().getDecorView()));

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
        System.out.println("== dialog " + rows(contacts));
        TestApp.clickListItem(contacts, ContactUsFragment.EMAIL);
        Intent mail = shadowOf(cityPack).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + ContactUsFragment.EMAIL, mail.getDataString());
        dialog.dismiss();

        View preview = cityPack.findViewById(R.id.contact_us_map_preview);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        ContactUsMapActivity map = TestApp.next(cityPack, ContactUsMapActivity.class);
        TestApp.waitFor("map", () -> map.findViewById(R.id.map_view) != null);
        GeoPoint center = ((MapView) map.findViewById(R.id.map_view)).getMapController().getMapCenter();
        assertEquals(61.003206, center.getLat(), 1e-6);
        assertEquals(68.99789, center.getLon(), 1e-6);
    }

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

    private static List<String> tokens(UserRoutes users) {
        List<String> all = new java.util.ArrayList<>();
        for (List<String> list : users.pushTokens().values()) {
            all.addAll(list);
        }
        return all;
    }

    private static void waitForTexts(Activity activity, int count) {
        TestApp.waitFor(activity.getClass().getSimpleName(),
                () -> TestApp.visibleTexts(activity.getWindow().getDecorView()).size() > count);
    }

    /** Expands the action bar's search item, types the query and waits for the results. */
    private static ListView search(Activity activity, String query) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.actionbar_seach_item_id);
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
        }
        TestApp.waitFor("search screen", () -> activity.findViewById(R.id.search_results_listview) != null);
        ListView results = ((ListViewWithUpButton) activity.findViewById(R.id.search_results_listview))
                .getListView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        TestApp.waitFor("results of " + query, () -> results.getCount() > 0
                && rows(results).toString().toLowerCase().contains(query));
        return results;
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            texts.addAll(TestApp.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static <T extends Activity> void openResult(Activity from, ListView results, int position,
                                                        Class<T> screen, String title) {
        results.performItemClick(results.getAdapter().getView(position, null, results), position,
                results.getItemIdAtPosition(position));
        T opened = TestApp.next(from, screen);
        waitForTexts(opened, 1);
        List<String> texts = TestApp.visibleTexts(opened.getWindow().getDecorView());
        System.out.println("== " + screen.getSimpleName() + " " + texts);
        assertTrue(texts.toString(), texts.contains(title));
    }
}

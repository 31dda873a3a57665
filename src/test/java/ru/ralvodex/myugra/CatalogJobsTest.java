/*
 * Runs the catalog screens end to end under Robolectric against a StubServer that setUp starts and
 * tearDown stops for each test, and checks what each screen shows after each click, along with the
 * activity, intent, toast or notification it leads to. Each test starts as a guest in
 * CityPackActivity, moves through drawer items, list rows and buttons, and follows each click to
 * the activity it opens. Loading is asynchronous, so the helpers at the bottom poll through
 * TestApp.waitFor until a view, text or toast appears. A map tap turns a geo point into a screen
 * point and sends a touch down and then a touch up. The last test stops the server partway through
 * to separate screens that fall back to data already loaded from those that report an error.
 */
package ru.ralvodex.myugra;

import static ru.ralvodex.myugra.TestApp.findList;
import static ru.ralvodex.myugra.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.base.cardscreen.map.CardMapActivity;
import ru.ralvodex.myugra.catalog.cards.CardsListActivity;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenFragment;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.catalog.subcategories.CategoryActivity;
import ru.ralvodex.myugra.gallery.GalleryActivity;
import ru.ralvodex.myugra.image.SavingImageServce;
import ru.ralvodex.myugra.www.WebActivity;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import stubserver.StubServer;

/**
 * Catalog jobs from the launcher against the server stand-in: categories down to a card screen
 * (contacts, map, gallery, audio guide), drawer categories, the city map, taxis and air tickets,
 * and the cached and error paths with the stand-in stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogJobsTest {

    /**
     * Toast text the app shows when a request fails without a connection; it is compared exactly
     * with the latest toast.
     */
    private static final String OFFLINE = "Нет подключения к интернету";

    /**
     * A new server for each test; the last test also stops it partway through to cut off the
     * network.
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
    public void categoryToCardScreen() {
        // the saving service the application starts, brought up as the system would
        Intent saving;
        // Started services are taken one at a time until the saving service comes up; if none is
        // left, getNextStartedService gives null and saving.getComponent() throws.
        do {
            saving = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SavingImageServce.class.getName().equals(saving.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the service is created here and
        // given a start command with flags 0 and start id 1; the image save later in this test
        // relies on it.
        Robolectric.buildService(SavingImageServce.class, saving).create().startCommand(0, 1);

        CityPackActivity cityPack = TestApp.startAsGuest();
        TestApp.openDrawerItem(cityPack, "Все категории");
        // The chain of categories, subcategory, card list and card screen is walked by clicking
        // each row once waitForList finds it loaded.
        TestApp.clickListItem(waitForList(cityPack, "Достопримечательности"), "Достопримечательности");
        CategoryActivity category = TestApp.next(cityPack, CategoryActivity.class);
        TestApp.clickListItem(waitForList(category, "Музеи"), "Музеи");
        CardsListActivity cardsList = TestApp.next(category, CardsListActivity.class);
        TestApp.clickListItem(waitForList(cardsList, "Музей природы и человека"), "Музей природы и человека");
        CardScreenActivity card = TestApp.next(cardsList, CardScreenActivity.class);
        // texts must contain this exact string, so the title and address sit in one view, joined
        // by a space and a line break.
        waitForText(card, "Музей природы и человека \nул. Мира, 11");
        assertTrue(texts(card).containsAll(List.of("3", "Аудиогид", "Музей")));

        // The work time is only read after expanding it: one day per line, starting with Tuesday,
        // with a lunch line, and no Monday at all.
        TestApp.click(card.findViewById(R.id.card_screen_worktime));
        String workTime = text(card, R.id.card_screen_worktime_text);
        assertTrue(workTime, workTime.startsWith("Вт: 10:00 - 18:00\n") && workTime.contains("Обед: 13:00 - 14:00"));
        assertFalse(workTime, workTime.contains("Пн"));

        TestApp.click(card.findViewById(R.id.card_screen_contact));
        // The contact dialog belongs to the card fragment, so it is found through that fragment's
        // child fragment manager and not the activity's.
        DialogFragment contacts = (DialogFragment) card.getSupportFragmentManager()
                .findFragmentByTag(CardScreenFragment.TAG).getChildFragmentManager().findFragmentByTag(ContactDialogFragment.TAG);
        ListView contactList = (ListView) contacts.getView();
        assertEquals(List.of("museum@example.com", "+7 (3467) 33-12-12"), TestApp.visibleTexts(contactList));
        TestApp.clickListItem(contactList, "+7 (3467) 33-12-12");
        // The started intent carries the real ACTION_CALL intent in its EXTRA_INTENT extra; the
        // number goes into the tel: URI unchanged, spaces and brackets included.
        Intent call = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+7 (3467) 33-12-12", call.getData().toString());
        // Dismissed so the dialog does not sit over the card during the clicks below.
        contacts.dismiss();

        TestApp.click(card.findViewById(R.id.card_screen_site));
        Intent site = shadowOf(card).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://museum.example.com", site.getStringExtra(WebActivity.EXTRA_LINK));

        MapView preview = (MapView) card.findViewById(R.id.card_screen_map_preview);
        // A tap on the preview at the museum's coordinates opens the full map screen for this
        // card.
        tapMap(preview, new GeoPoint(61.0048, 69.0110));
        CardMapActivity map = TestApp.next(card, CardMapActivity.class);
        assertTrue(texts(map).containsAll(List.of("Музей природы и человека", "ул. Мира, 11")));

        TestApp.click(card.findViewById(R.id.card_screen_image));
        GalleryActivity gallery = TestApp.next(card, GalleryActivity.class);
        assertTrue(texts(gallery).containsAll(List.of("Музей природы и человека", "1/3", "Аудиогид")));
        // The save goes through the service started at the top; the toast, a non-empty file in the
        // public Downloads folder and the text of notification 1 each confirm it.
        shadowOf(gallery).clickMenuItem(R.id.gallery_fragment_save_image_item);
        TestApp.waitFor("saved", () -> "Изображение сохранено".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "museum.png");
        assertTrue(saved.length() > 0);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Изображение сохранено", String.valueOf(shadowOf(shadowOf(notifications)
                .getNotification(1)).getContentText()));

        // the audio guide: downloaded into the cache while the player streams it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        TestApp.click(card.findViewById(R.id.card_screen_audio));
        ListView audio = (ListView) card.findViewById(R.id.card_screen_audio_list);
        View row = audio.getChildAt(0);
        assertEquals(List.of("Audiogid"), TestApp.visibleTexts(row));
        TestApp.screenshot(row, "audio-stopped");
        TestApp.click(row.findViewById(R.id.audio_item_button_play));
        // The play button's selected state marks that playback has started.
        TestApp.waitFor("playing", () -> row.findViewById(R.id.audio_item_button_play).isSelected());
        TestApp.screenshot(row, "audio-playing");
        // The 125000 ms duration given to the player shows as 2:05, since 125 seconds is 2 minutes
        // and 5 seconds.
        assertEquals(List.of("Audiogid", "2:05"), TestApp.visibleTexts(row));
        File cached = new File(card.getCacheDir(), "files/audio/museum_201612170Audiogid.wav");
        // The download runs alongside playback, so the test polls until the cached file reaches
        // its full 12044 bytes.
        TestApp.waitFor("audio cached", () -> cached.length() == 12044);
    }

    @Test
    public void drawerSightsShoppingTourAgencies() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        TestApp.openDrawerItem(cityPack, "Достопримечательности");
        // A drawer category lists its subcategories inside the city pack activity itself, without
        // opening a CategoryActivity.
        ListView sights = waitForList(cityPack, "Памятники");
        assertTrue(texts(cityPack).containsAll(List.of("Музеи", "Памятники")));
        TestApp.clickListItem(sights, "Памятники");
        CardsListActivity monuments = TestApp.next(cityPack, CardsListActivity.class);
        waitForList(monuments, "Археопарк «Самаровский останец»");

        TestApp.openDrawerItem(cityPack, "Покупки");
        TestApp.clickListItem(waitForList(cityPack, "Торговые центры"), "Торговые центры");
        waitForList(TestApp.next(cityPack, CardsListActivity.class), "Торговый центр «Гостиный двор»");

        TestApp.openDrawerItem(cityPack, "Турагентства");
        // A tour agency row opens a card screen directly, with no card list in between.
        TestApp.clickListItem(waitForList(cityPack, "Турагентство «Тайга-тур»"), "Турагентство «Тайга-тур»");
        CardScreenActivity card = TestApp.next(cityPack, CardScreenActivity.class);
        waitForText(card, "ул. Комсомольская, 9");
        assertTrue(texts(card).containsAll(List.of("Турагентство «Тайга-тур»", "Туры по округу")));
    }

    @Test
    public void cityMapMarkersByFilter() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        TestApp.openDrawerItem(cityPack, "Карта");
        // The hotels button being shown means the map screen is in place before any filter is
        // clicked.
        TestApp.waitFor("map", () -> shown(cityPack, R.id.map_button_hotels));
        MapView map = (MapView) cityPack.findViewById(R.id.map_view);
        View info = cityPack.findViewById(R.id.map_selected_card_info);

        TestApp.click(cityPack.findViewById(R.id.map_button_food));
        // The progress container going hidden means the markers for the food filter have loaded.
        TestApp.waitFor("food", () -> !shown(cityPack, R.id.container_progress));
        tapMap(map, new GeoPoint(61.0031, 69.0205));
        assertEquals(List.of("Ресторан «Таёжный»", "ул. Карла Маркса, 7"), TestApp.visibleTexts(info));

        TestApp.click(cityPack.findViewById(R.id.map_button_hotels));
        TestApp.waitFor("hotels", () -> !shown(cityPack, R.id.container_progress));
        // A filter change hides the selected card info, and the restaurant's point now has no
        // marker, so tapping it shows nothing.
        assertFalse(info.isShown());
        tapMap(map, new GeoPoint(61.0031, 69.0205));
        assertFalse(info.isShown());
        tapMap(map, new GeoPoint(61.0050, 69.0120));
        assertEquals(List.of("Гостиница «Обь»", "ул. Мира, 12"), TestApp.visibleTexts(info));
        TestApp.click(info);
        CardScreenActivity card = TestApp.next(cityPack, CardScreenActivity.class);
        // The card screen shows a name of its own, followed by a line break and the address, and
        // not the marker's title.
        waitForText(card, "ООО «Обь» \nул. Мира, 12");
    }

    @Test
    public void taxisAndAirTickets() {
        CityPackActivity cityPack = TestApp.startAsGuest();
        TestApp.openDrawerItem(cityPack, "Такси");
        waitForText(cityPack, "Такси «Север»");
        assertTrue(texts(cityPack).containsAll(List.of("ул. Гагарина, 1", "Круглосуточно")));
        // the other taxi is among the similar places, the one shown is not
        TestApp.click(cityPack.findViewById(R.id.card_screen_similar));
        ListView similar = (ListView) cityPack.findViewById(R.id.card_screen_similar_list);
        assertEquals(List.of("Такси «Кедр»", "Межгород"), TestApp.visibleTexts(similar));
        TestApp.clickListItem(similar, "Такси «Кедр»");
        waitForText(TestApp.next(cityPack, CardScreenActivity.class), "ул. Энгельса, 5");
        TestApp.openDrawerItem(cityPack, "Авиабилеты");
        // Air tickets, like taxis, show a single card in the city pack activity.
        waitForText(cityPack, "Авиакасса «Полёт»");
        assertTrue(texts(cityPack).containsAll(List.of("ул. Мира, 14", "Все авиакомпании")));
    }

    @Test
    public void standInStoppedCachedCardsAndErrors() {
        // With the server running, each screen is loaded once: a restaurant card, the taxi card
        // and the map's hotel markers.
        CityPackActivity cityPack = TestApp.startAsGuest();
        TestApp.openDrawerItem(cityPack, "Все категории");
        TestApp.clickListItem(waitForList(cityPack, "Еда"), "Еда");
        CategoryActivity category = TestApp.next(cityPack, CategoryActivity.class);
        ListView subCategories = waitForList(category, "Рестораны");
        TestApp.clickListItem(subCategories, "Рестораны");
        CardsListActivity restaurants = TestApp.next(category, CardsListActivity.class);
        ListView cards = waitForList(restaurants, "Ресторан «Таёжный»");
        TestApp.clickListItem(cards, "Ресторан «Таёжный»");
        waitForText(TestApp.next(restaurants, CardScreenActivity.class), "Северная кухня");
        TestApp.openDrawerItem(cityPack, "Такси");
        waitForText(cityPack, "Такси «Север»");
        TestApp.openDrawerItem(cityPack, "Карта");
        TestApp.waitFor("map", () -> shown(cityPack, R.id.map_button_hotels));
        TestApp.click(cityPack.findViewById(R.id.map_button_hotels));
        TestApp.waitFor("hotels", () -> !shown(cityPack, R.id.container_progress));

        mServer.stop();
        // opened before: from the cache, with no message
        TestApp.clickListItem(cards, "Ресторан «Таёжный»");
        waitForText(TestApp.next(restaurants, CardScreenActivity.class), "Северная кухня");
        TestApp.openDrawerItem(cityPack, "Такси");
        waitForText(cityPack, "Такси «Север»");
        // A null latest toast means no toast at all was shown, not even for the two loads served
        // without the server.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // never opened: the app's message, and the screen stays
        TestApp.openDrawerItem(cityPack, "Авиабилеты");
        // Air tickets were never loaded, so the offline toast appears.
        waitForToast(OFFLINE);
        // Reset so that the next waitForToast cannot match the toast already checked.
        ShadowToast.reset();
        TestApp.clickListItem(subCategories, "Кафе");
        CardsListActivity cafes = TestApp.next(category, CardsListActivity.class);
        waitForToast(OFFLINE);
        // The cafe list stays open after the offline toast, unlike the hotel card below.
        assertFalse(cafes.isFinishing());
        TestApp.openDrawerItem(cityPack, "Карта");
        TestApp.waitFor("map", () -> shown(cityPack, R.id.map_button_food));
        TestApp.click(cityPack.findViewById(R.id.map_button_food));
        // The food filter reports its failure with a different message than the offline one.
        waitForToast("Не удалось загрузить данные");
        // a map marker loaded before opens a card the code has not cached
        TestApp.click(cityPack.findViewById(R.id.map_button_hotels));
        TestApp.waitFor("hotels", () -> !shown(cityPack, R.id.container_progress));
        tapMap((MapView) cityPack.findViewById(R.id.map_view), new GeoPoint(61.0050, 69.0120));
        ShadowToast.reset();
        TestApp.click(cityPack.findViewById(R.id.map_selected_card_info));
        CardScreenActivity hotel = TestApp.next(cityPack, CardScreenActivity.class);
        waitForToast(OFFLINE);
        // With no data for the hotel card, the card screen finishes itself after the toast.
        assertTrue(hotel.isFinishing());
    }

    private static void waitForToast(String text) {
        // String.valueOf turns a missing toast into "null", so the check returns false instead of
        // throwing.
        TestApp.waitFor(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // False when the layout has no such view, e.g. before the map screen is shown.
        return view != null && view.isShown();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on the map stand-in at the geo point: touch down, then up, at its screen point. */
    private static void tapMap(MapView map, GeoPoint point) {
        ScreenPoint at = map.getMapController().getScreenPoint(point);
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later, at the same point and
        // with meta state 0.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
        // Idling the main looper runs what the tap posted before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForText(Activity activity, String text) {
        TestApp.waitFor(text, () -> texts(activity).contains(text));
    }

    /** Waits for a shown list view with a row that shows the text. */
    private static ListView waitForList(Activity activity, String text) {
        // A one-element array lets the lambda hand out the list it found, since a captured local
        // must stay effectively final.
        ListView[] found = new ListView[1];
        // The search starts at the decor view, so it covers the whole window rather than one
        // container.
        TestApp.waitFor(text, () -> (found[0] = findList(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }
}

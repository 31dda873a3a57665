/*
 * Robolectric UI tests that drive the publication screens from start to end against a StubServer,
 * which setUp starts before each test and tearDown stops after it. Each test opens a screen
 * through TestApp helpers, polls until expected texts appear, clicks rows or menu items, and takes
 * the activity that the click started with TestApp.next. The private helpers at the end wait for
 * the main screen, wait for a text, find the content list and read row titles straight from the
 * adapter.
 */
package ru.ralvodex.myugra;

import static ru.ralvodex.myugra.TestApp.findList;
import static ru.ralvodex.myugra.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.gallery.GalleryActivity;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.picture.CityChoiceDialogFragment;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.splash.SplashFragment;
import stubserver.StubServer;

/**
 * Picture of the day with the weather and the city choice, publications by type with paging,
 * photo reports, the magazine, banners and the splash image: from the drawer, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicationsJobsTest {

    /**
     * The server for the current test only; setUp replaces it before every test, so no test sees
     * data left by another.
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
    public void pictureOfTheDayWeatherAndCityChoice() {
        CityPackActivity activity = start();
        // Waits for this value before reading the texts once, so the containsAll check runs on
        // loaded content; passing texts.toString() as the message prints every text if an item is
        // missing.
        waitShows(activity, "-14,2°");
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ханты-Мансийск", "-20,1°",
                "Премьера фильма «Полярная ночь»", "На набережной открылся новый каток",
                "Скидки 30% на зимнюю одежду")));

        // the first start offers the city choice; the other city switches the name and weather
        CityChoiceDialogFragment dialog = (CityChoiceDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(CityChoiceDialogFragment.TAG);
        // The dialog draws in its own window, so its decor view is captured, not the activity's.
        TestApp.screenshot(dialog.getDialog().getWindow().getDecorView(), "city-choice");
        // The city row is searched in the dialog's own view, not in the activity.
        TestApp.clickListItem((ListView) dialog.getView().findViewById(R.id.city_choice_dialog_list),
                "Сургут");
        waitShows(activity, "-17,4°");
        assertTrue(texts(activity).contains("Сургут"));
        assertTrue(!texts(activity).contains("Ханты-Мансийск"));
        // Picking a city dismisses the dialog, and this same fragment instance is polled for
        // isAdded once the menu item brings it back.
        assertTrue(!dialog.isAdded());
        // later the options menu's "other city" brings the dialog back
        shadowOf(activity).clickMenuItem(R.id.other_city_item_id);
        TestApp.waitFor("city choice", dialog::isAdded);
        TestApp.clickListItem((ListView) dialog.getView().findViewById(R.id.city_choice_dialog_list),
                "Ханты-Мансийск");
        waitShows(activity, "-14,2°");
        assertTrue(texts(activity).contains("Ханты-Мансийск"));

        // A row of the picture screen's publication list opens that publication's own screen.
        TestApp.clickListItem((ListView) activity.findViewById(R.id.picture_publication_list),
                "На набережной открылся новый каток");
        PublicationScreenActivity screen = TestApp.next(activity, PublicationScreenActivity.class);
        waitShows(screen, "Каток работает ежедневно с 10:00 до 22:00, вход свободный.");
    }

    @Test
    public void newsPagesOnceEachThenPublicationAndOtherTypes() {
        CityPackActivity activity = start();
        TestApp.openDrawerItem(activity, "Новости");
        ListView list = waitForList(activity, "На набережной открылся новый каток");
        List<String> expected = new ArrayList<>(Arrays.asList(
                "На набережной открылся новый каток", "Музей природы и человека продлил часы работы"));
        // i runs from 3 to 22 inclusive, so 20 numbered issues follow the two named titles: 22
        // titles in all, which is also the count that the second-page wait expects.
        for (int i = 3; i <= 22; i++) {
            expected.add("Городская хроника, выпуск " + i);
        }
        // the stand-in pages by 20: the first page, then the rest as the list nears its end
        TestApp.waitFor("first page", () -> titles(list).size() >= 20);
        TestApp.screenshot(activity.getWindow().getDecorView(), "news");
        // Selecting the last row moves the list to its end, which is what makes it ask for the
        // next page.
        list.setSelection(list.getCount() - 1);
        TestApp.waitFor("second page", () -> titles(list).size() >= 22);
        // Lets one full second of wall-clock time pass, so a page requested twice or an extra page
        // would arrive before the exact comparison.
        long end = System.currentTimeMillis() + 1000;
        TestApp.waitFor("no further page", () -> System.currentTimeMillis() > end);
        // An exact list match fails on a duplicated row as well as on a missing one.
        assertEquals(expected, titles(list));

        TestApp.clickListItem(list, "Музей природы и человека продлил часы работы");
        PublicationScreenActivity screen = TestApp.next(activity, PublicationScreenActivity.class);
        waitShows(screen, "По выходным музей открыт до 20:00.");
        assertEquals("Новость", screen.getTitle().toString());

        // Each pair is a drawer entry and a title its list must show; the loop checks nothing
        // beyond that one title per type.
        String[][] types = {{"Акции", "Скидки 30% на зимнюю одежду"}, {"Туры", "Снегоходный тур по тайге"},
                {"Этнотуры", "Стойбище оленеводов"}};
        for (String[] type : types) {
            TestApp.openDrawerItem(activity, type[0]);
            waitForList(activity, type[1]);
        }
    }

    @Test
    public void photoReportAndItsGallery() {
        CityPackActivity activity = start();
        TestApp.openDrawerItem(activity, "Фоторепортажи");
        ListView list = waitForList(activity, "Первый снег на набережной");
        // Compares the whole list in order, so an extra or reordered report also fails.
        assertEquals(Arrays.asList("Концерт камерной музыки", "Первый снег на набережной"), titles(list));

        TestApp.clickListItem(list, "Концерт камерной музыки");
        PhotoReportScreenActivity screen = TestApp.next(activity, PhotoReportScreenActivity.class);
        waitShows(screen, "Фотографии с концерта в музее.");
        // the address of its place, the related card
        waitShows(screen, "Музей природы и человека \nул. Мира, 11");
        TestApp.screenshot(screen.getWindow().getDecorView(), "photo-report");
        // Tapping the report's image opens the gallery for it.
        TestApp.click(screen.findViewById(R.id.card_screen_image));
        GalleryActivity gallery = TestApp.next(screen, GalleryActivity.class);
        // the main image and the report's three photos
        waitShows(gallery, "1/4");
        assertTrue(texts(gallery).contains("Концерт камерной музыки"));
    }

    @Test
    public void magazineIssue() {
        CityPackActivity activity = start();
        TestApp.openDrawerItem(activity, "Журнал");
        ListView list = waitForList(activity, "Журнал «Северный край», ноябрь");
        assertEquals(Arrays.asList("Журнал «Северный край», декабрь", "Журнал «Северный край», ноябрь"),
                titles(list));

        TestApp.clickListItem(list, "Журнал «Северный край», декабрь");
        MagazineScreenActivity screen = TestApp.next(activity, MagazineScreenActivity.class);
        waitShows(screen, "Зимние маршруты, новогодние события и лучшие катки.");
        // Only the issue-number prefix is fixed; whatever follows "от " is left unchecked.
        assertTrue(texts(screen).toString(), texts(screen).stream().anyMatch(t -> t.startsWith("№ 12 (58) от ")));
    }

    @Test
    public void cityBannerOpensItsCard() {
        CityPackActivity activity = start();
        TestApp.openDrawerItem(activity, "Все категории");
        ListView list = waitForList(activity, "Скидки 30% в «Гостином дворе»");
        assertTrue(texts(activity).contains("Только до конца месяца"));

        TestApp.clickListItem(list, "Скидки 30% в «Гостином дворе»");
        CardScreenActivity card = TestApp.next(activity, CardScreenActivity.class);
        waitShows(card, "Торговый центр «Гостиный двор»");
    }

    @Test
    public void splashShowsTheImageLoadedAtTheLastStart() {
        MainActivity first = TestApp.launch();
        // On the very first launch nothing has been stored yet, so the splash view has no
        // drawable.
        assertNull(((ImageView) first.findViewById(R.id.splash_image_view)).getDrawable());
        LoaderManager splashLoaders = first.getSupportFragmentManager()
                .findFragmentByTag(SplashFragment.TAG).getLoaderManager();
        // The image counts as stored once the splash fragment's loaders have all finished.
        TestApp.waitFor("splash image stored", () -> !splashLoaders.hasRunningLoaders());

        // the next start shows it
        ImageView splash = TestApp.launch().findViewById(R.id.splash_image_view);
        Bitmap bitmap = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        // splash.png is 360 x 640
        assertEquals(640f / 360f, (float) bitmap.getHeight() / bitmap.getWidth(), 0.02f);
    }

    private static CityPackActivity start() {
        CityPackActivity activity = TestApp.startAsGuest();
        // More than three visible texts is taken to mean the main screen has filled in.
        TestApp.waitFor("main screen", () -> texts(activity).size() > 3);
        return activity;
    }

    /** Waits until a list in the content area shows the text, and returns that list. */
    private static ListView waitForList(Activity activity, String text) {
        waitShows(activity, text);
        // The list is looked up only inside the content container, after the text is already
        // shown.
        return findList(activity.findViewById(R.id.content_container));
    }

    /** The first text of each row after the headers, as the list would draw it. */
    private static List<String> titles(ListView list) {
        // Runs pending main-looper work first, so the adapter reflects the latest loaded page.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // Starting at the header count skips header rows; getView with a null convert view builds
        // a fresh row each time, and the row's first visible text is taken as its title.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            titles.add(TestApp.visibleTexts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return titles;
    }

    private static void waitShows(Activity activity, String text) {
        // Polls until the text is among the activity's visible texts.
        TestApp.waitFor(text, () -> texts(activity).contains(text));
    }
}

package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.ralvodex.myugra.base.ui.ListViewWithUpButton;
import ru.ralvodex.myugra.catalog.cardscreen.CardScreenActivity;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.magazine.MagazineScreenActivity;
import ru.ralvodex.myugra.photoreport.PhotoReportScreenActivity;
import ru.ralvodex.myugra.publication.PublicationScreenActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import stubserver.StubServer;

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

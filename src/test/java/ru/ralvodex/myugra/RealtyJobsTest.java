package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import ru.ralvodex.myugra.base.cardscreen.CardMapPreView;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.realty.filter.FilterRealtyActivity;
import ru.ralvodex.myugra.realty.filter.FilterRealtyFlatFragment;
import ru.ralvodex.myugra.realty.filter.FilterRealtyFragment;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.single.RealtyFragment;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.ralvodex.myugra.realty.types.EstateTypesFragment;
import stubserver.StubServer;

/** Real estate: the catalog by type, the filter, one realty, and the user's applications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealtyJobsTest {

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
    public void browseFilterAndOpenRealty() {
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        TestApp.openDrawerItem(cityPack, "Недвижимость");
        TestApp.waitFor("estate types", () -> texts(cityPack).contains("Квартиры"));
        TestApp.clickListItem((ListView) cityPack.getSupportFragmentManager()
                .findFragmentByTag(EstateTypesFragment.TAG).getView(), "Квартиры");
        RealtyListActivity flats = TestApp.next(cityPack, RealtyListActivity.class);
        TestApp.waitFor("flats", () -> texts(flats).contains("2-комн. квартира"));
        assertTrue(texts(flats).contains("1-комн. квартира"));

        // the filter: sale, Khanty-Mansiysk, two rooms, up to 5 000 000
        shadowOf(flats).clickMenuItem(R.id.realty_filter_item_id);
        FilterRealtyActivity filter = TestApp.next(flats, FilterRealtyActivity.class);
        FilterRealtyFragment form = (FilterRealtyFragment) filter.getSupportFragmentManager()
                .findFragmentByTag(FilterRealtyFlatFragment.TAG);
        TestApp.waitFor("realty cities", () -> form.getRealtyCities() != null);
        choose(filter, R.id.realtyFilter_dealType, "Продажа");
        choose(filter, R.id.realtyFilter_city, "Ханты-Мансийск");
        choose(filter, R.id.realtyFilter_roomCount, "2");
        ((EditText) filter.findViewById(R.id.realtyFilter_priceTo)).setText("5000000");
        TestApp.screenshot(filter, "realty-filter");
        TestApp.click(filter.findViewById(R.id.realtyFilter_submit));
        RealtyListActivity filtered = TestApp.next(filter, RealtyListActivity.class);
        TestApp.waitFor("filtered", () -> texts(filtered).contains("2-комн. квартира"));
        assertFalse(texts(filtered).contains("1-комн. квартира"));
        assertEquals("Фильтр: квартиры", filtered.getActionBar().getTitle());

        // one realty: info, map preview from the place look-up, contacts
        TestApp.clickListItem((ListView) filtered.findViewById(R.id.realty_listview), "2-комн. квартира");
        RealtyActivity realty = TestApp.next(filtered, RealtyActivity.class);
        TestApp.waitFor("realty", () -> texts(realty).contains("ул. Мира, 5"));
        assertTrue(texts(realty).containsAll(Arrays.asList("2-комн. квартира", "4200000 руб.",
                "Комнат", "Светлая квартира с ремонтом, окна во двор.")));
        CardMapPreView map = (CardMapPreView) realty.findViewById(R.id.card_screen_map_preview);
        assertTrue(map.isShown());
        assertEquals(61.0031, map.getMapController().getMapCenter().getLat(), 1e-6);
        TestApp.click(realty.findViewById(R.id.realty_screen_contact));
        DialogFragment contacts = (DialogFragment) realty.getSupportFragmentManager()
                .findFragmentByTag(RealtyFragment.TAG).getChildFragmentManager()
                .findFragmentByTag(ContactDialogFragment.TAG);
        assertTrue(TestApp.visibleTexts(contacts.getView()).toString(),
                TestApp.visibleTexts(contacts.getView()).contains("+79001112233"));
    }

    /** Clicks the choice view and picks the row with the text in the dialog it opens. */
    private static void choose(android.app.Activity activity, int viewId, String text) {
        assertTrue(activity.findViewById(viewId).isShown());
        TestApp.click(activity.findViewById(viewId));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TestApp.clickListItem(dialog.getListView(), text);
    }

    private static List<String> texts(android.app.Activity activity) {
        return TestApp.visibleTexts(activity.getWindow().getDecorView());
    }

    private static ListView list(android.app.Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }
}

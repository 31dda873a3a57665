/*
 * Robolectric tests of the real estate flows against a StubServer that each test starts and stops:
 * browsing and filtering the catalog, adding, editing and deleting a user's application, refusing
 * an incomplete form, and catalog updates reaching the app. Each test signs up its own user, signs
 * in, and reaches the screens through the drawer's real estate entry and the estate types list.
 * Server state is checked over HTTP as well as on screen: token logs in through the login API and
 * extracts the access token, myApplicationsOnServer lists the user's applications as JSON, and the
 * RealtyRoutes handle changes an application's state directly on the server. Choices in dialogs go
 * through choose and pick, which always act on the latest AlertDialog, so each must run right
 * after the click that opens its dialog.
 */
package ru.ralvodex.myugra;

import static ru.ralvodex.myugra.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ralvodex.myugra.base.cardscreen.CardMapPreView;
import ru.ralvodex.myugra.base.cardscreen.ContactDialogFragment;
import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.gallery.GalleryActivity;
import ru.ralvodex.myugra.realty.add.AddRealtyActivity;
import ru.ralvodex.myugra.realty.edit.EditRealtyActivity;
import ru.ralvodex.myugra.realty.filter.FilterRealtyActivity;
import ru.ralvodex.myugra.realty.filter.FilterRealtyFlatFragment;
import ru.ralvodex.myugra.realty.filter.FilterRealtyGarageFragment;
import ru.ralvodex.myugra.realty.filter.FilterRealtyFragment;
import ru.ralvodex.myugra.realty.my.MyRealtyApplicationsActivity;
import ru.ralvodex.myugra.realty.single.RealtyActivity;
import ru.ralvodex.myugra.realty.single.RealtyFragment;
import ru.ralvodex.myugra.realty.type.RealtyListActivity;
import ru.ralvodex.myugra.realty.types.EstateTypesFragment;
import stubserver.RealtyRoutes;
import stubserver.StubServer;

/** Real estate: the catalog by type, the filter, one realty, and the user's applications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealtyJobsTest {

    /**
     * Replaced before every test and stopped after it.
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
    public void browseFilterAndOpenRealty() {
        // The account must exist on the server before startSignedIn can log in with it.
        TestApp.signUp(mServer, "anna@example.com", "secret1", "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn("anna@example.com", "secret1");
        RealtyListActivity flats = openFlats(cityPack);
        TestApp.waitFor("flats", () -> texts(flats).contains("2-комн. квартира"));
        assertTrue(texts(flats).contains("1-комн. квартира"));

        // the filter: sale, Khanty-Mansiysk, two rooms, up to 5 000 000
        shadowOf(flats).clickMenuItem(R.id.realty_filter_item_id);
        FilterRealtyActivity filter = TestApp.next(flats, FilterRealtyActivity.class);
        FilterRealtyFragment form = (FilterRealtyFragment) filter.getSupportFragmentManager()
                .findFragmentByTag(FilterRealtyFlatFragment.TAG);
        // The city choice is built from the realty cities, so the test waits until the form has
        // them.
        TestApp.waitFor("realty cities", () -> form.getRealtyCities() != null);
        choose(filter, R.id.realtyFilter_dealType, "Продажа");
        choose(filter, R.id.realtyFilter_city, "Ханты-Мансийск");
        choose(filter, R.id.realtyFilter_roomCount, "2");
        ((EditText) filter.findViewById(R.id.realtyFilter_priceTo)).setText("5000000");
        TestApp.click(filter.findViewById(R.id.realtyFilter_submit));
        RealtyListActivity filtered = TestApp.next(filter, RealtyListActivity.class);
        TestApp.waitFor("filtered", () -> texts(filtered).contains("2-комн. квартира"));
        assertFalse(texts(filtered).contains("1-комн. квартира"));
        // The list's title is built from the kind of realty the filter searched for.
        assertEquals("Фильтр: квартиры", filtered.getActionBar().getTitle());

        // a long-term lease: the one-room flat, not the flat for sale
        choose(filter, R.id.realtyFilter_dealType, "Аренда");
        TestApp.click(filter.findViewById(R.id.realtyFilter_leasePeriodType));
        // The latest alert dialog here is the lease period choice that the click just opened.
        TestApp.screenshot(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "realty-choice");
        pick("Длительный срок");
        choose(filter, R.id.realtyFilter_roomCount, "1");
        TestApp.click(filter.findViewById(R.id.realtyFilter_submit));
        RealtyListActivity leased = TestApp.next(filter, RealtyListActivity.class);
        TestApp.waitFor("leased", () -> texts(leased).contains("1-комн. квартира"));
        assertFalse(texts(leased).contains("2-комн. квартира"));
        TestApp.screenshot(leased.getWindow().getDecorView(), "realty-lease-filter");

        // one realty: info, map preview from the place look-up, contacts
        TestApp.clickListItem((ListView) filtered.findViewById(R.id.realty_listview), "2-комн. квартира");
        RealtyActivity realty = TestApp.next(filtered, RealtyActivity.class);
        TestApp.waitFor("realty", () -> texts(realty).contains("ул. Мира, 5"));
        assertTrue(texts(realty).containsAll(Arrays.asList("2-комн. квартира", "4200000 руб.",
                "Комнат", "Светлая квартира с ремонтом, окна во двор.")));
        TestApp.click(realty.findViewById(R.id.realty_screen_image));
        GalleryActivity gallery = TestApp.next(realty, GalleryActivity.class);
        assertEquals("2-комн. квартира", gallery.getTitle());
        // The gallery is handed exactly one image descriptor for this realty.
        assertEquals(1, gallery.getIntent().getParcelableArrayListExtra(GalleryActivity.EXTRA_IMAGE_DESCRIPTORS).size());
        CardMapPreView map = (CardMapPreView) realty.findViewById(R.id.card_screen_map_preview);
        assertTrue(map.isShown());
        // The map is centred from the place look-up of the realty's address.
        assertEquals(61.0031, map.getMapController().getMapCenter().getLat(), 1e-6);
        TestApp.click(realty.findViewById(R.id.realty_screen_contact));
        // The contact dialog is a child of the realty fragment, so it is found through that
        // fragment's child manager and not the activity's.
        DialogFragment contacts = (DialogFragment) realty.getSupportFragmentManager()
                .findFragmentByTag(RealtyFragment.TAG).getChildFragmentManager()
                .findFragmentByTag(ContactDialogFragment.TAG);
        assertTrue(TestApp.visibleTexts(contacts.getView()).toString(),
                TestApp.visibleTexts(contacts.getView()).contains("+79001112233"));

        // another kind's filter: garages in Surgut
        choose(filter, R.id.realtyFilter_estateType, "Гаражи и машиноместа");
        assertNotNull(filter.getSupportFragmentManager().findFragmentByTag(FilterRealtyGarageFragment.TAG));
        choose(filter, R.id.realtyFilter_city, "Сургут");
        TestApp.click(filter.findViewById(R.id.realtyFilter_submit));
        RealtyListActivity garages = TestApp.next(filter, RealtyListActivity.class);
        TestApp.waitFor("garages", () -> texts(garages).contains("Гараж"));
        assertEquals("Фильтр: гаражи и машиноместа", garages.getActionBar().getTitle());
        assertFalse(texts(garages).contains("Офис в бизнес-центре"));
    }

    @Test
    public void addEditAndDeleteApplication() throws Exception {
        TestApp.signUp(mServer, "boris@example.com", "secret2", "Борис");
        CityPackActivity cityPack = TestApp.startSignedIn("boris@example.com", "secret2");
        // Every add test starts from the empty flat form opened through my applications.
        AddRealtyActivity add = openAddFlatForm(cityPack);
        choose(add, R.id.deal_type_spinner, "Продажа");
        choose(add, R.id.flat_room_count_spinner, "3");
        choose(add, R.id.flat_type_spinner, "Новостройка");
        choose(add, R.id.flat_floor_spinner, "4");
        choose(add, R.id.flat_floor_count_spinner, "9");
        choose(add, R.id.flat_material_spinner, "Кирпичный");
        choose(add, R.id.city_spinner, "Ханты-Мансийск");
        type(add, R.id.estate_area_edit_text, "72");
        type(add, R.id.address_edit_text, "ул. Мира, 12");
        type(add, R.id.description_edit_text, "Новая квартира у парка.");
        type(add, R.id.price_edit_text, "6100000");
        type(add, R.id.phone_edit_text, "+79005556677");
        addPhoto(add);
        TestApp.click(add.findViewById(R.id.save_realty_button));
        // Saving is confirmed only by the toast, and the form then finishes.
        TestApp.waitFor("added", () -> "Заявка отправлена на проверку".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isFinishing());
        // The server's JSON is checked as text: each field and value must appear, and a filename
        // shows that the photo was sent with the application.
        String mine = myApplicationsOnServer("boris@example.com", "secret2");
        assertTrue(mine, mine.contains("\"address\":\"ул. Мира, 12\"") && mine.contains("\"saleSum\":6100000")
                && mine.contains("\"roomCount\":3") && mine.contains("\"applicationState\":\"new\"")
                && mine.contains("\"filename\""));

        // my applications by state; edit the price
        MyRealtyApplicationsActivity my = openMyApplications(cityPack);
        // The list groups applications by state, with a header row per group.
        ListView list = (ListView) my.findViewById(R.id.realty_listview);
        TestApp.waitFor("my applications", () -> TestApp.visibleTexts(list).contains("3-комн. квартира"));
        assertTrue(TestApp.visibleTexts(list).contains("НОВЫЕ"));
        TestApp.clickListItem(list, "3-комн. квартира");
        EditRealtyActivity edit = TestApp.next(my, EditRealtyActivity.class);
        EditText price = (EditText) edit.findViewById(R.id.price_edit_text);
        // The edit form fills in asynchronously, so the test waits until the stored price is
        // shown.
        TestApp.waitFor("application form", () -> "6100000".equals(price.getText().toString()));
        assertEquals("ул. Мира, 12", ((EditText) edit.findViewById(R.id.address_edit_text)).getText().toString());
        price.setText("5900000");
        TestApp.click(edit.findViewById(R.id.save_realty_button));
        TestApp.waitFor("edited", () -> "Заявка изменена".equals(ShadowToast.getTextOfLatestToast()));
        mine = myApplicationsOnServer("boris@example.com", "secret2");
        // After the edit the state becomes changed, while the floor chosen when adding is kept.
        assertTrue(mine, mine.contains("\"saleSum\":5900000") && mine.contains("\"applicationState\":\"changed\"")
                && mine.contains("\"floor\":4") && mine.contains("\"filename\""));
        // Opening my applications again loads a fresh list, which now shows the changed group.
        MyRealtyApplicationsActivity changed = openMyApplications(cityPack);
        TestApp.waitFor("changed group", () -> texts(changed).contains("ИЗМЕНЁННЫЕ"));
        TestApp.screenshot(changed.getWindow().getDecorView(), "realty-my-changed");

        // delete it
        TestApp.click(edit.findViewById(R.id.delete_realty_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("deleted", () -> "Заявка удалена".equals(ShadowToast.getTextOfLatestToast()));
        // After deleting, the user's application list on the server is an empty JSON array.
        assertEquals("[]", myApplicationsOnServer("boris@example.com", "secret2"));
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        TestApp.signUp(mServer, "vera@example.com", "secret3", "Вера");
        CityPackActivity cityPack = TestApp.startSignedIn("vera@example.com", "secret3");
        AddRealtyActivity add = openAddFlatForm(cityPack);
        choose(add, R.id.deal_type_spinner, "Аренда");
        choose(add, R.id.flat_lease_period_spinner, "Длительный срок");
        choose(add, R.id.flat_room_count_spinner, "1");
        // Floor 5 over a floor count of 3 is chosen on purpose to trigger the second refusal.
        choose(add, R.id.flat_floor_spinner, "5");
        choose(add, R.id.flat_floor_count_spinner, "3");
        choose(add, R.id.flat_material_spinner, "Панельный");
        choose(add, R.id.city_spinner, "Сургут");
        type(add, R.id.estate_area_edit_text, "30");
        type(add, R.id.description_edit_text, "Квартира у реки.");
        type(add, R.id.price_edit_text, "18000");

        // no address
        TestApp.click(add.findViewById(R.id.save_realty_button));
        assertEquals("Заполните обязательные поля", ShadowToast.getTextOfLatestToast());
        // all filled, but the floor is above the floor count
        type(add, R.id.address_edit_text, "ул. Ленина, 40");
        TestApp.click(add.findViewById(R.id.save_realty_button));
        // The floor message is read from the app's string resources, not written out here.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_wrong_floor_count),
                ShadowToast.getTextOfLatestToast());
        // Both refusals keep the form open and send nothing to the server.
        assertFalse(add.isFinishing());
        assertEquals("[]", myApplicationsOnServer("vera@example.com", "secret3"));
    }

    @Test
    public void catalogUpdateReachesLocalDb() {
        TestApp.signUp(mServer, "gleb@example.com", "secret4", "Глеб");
        CityPackActivity cityPack = TestApp.startSignedIn("gleb@example.com", "secret4");
        RealtyListActivity flats = openFlats(cityPack);
        TestApp.waitFor("flats", () -> texts(flats).contains("2-комн. квартира"));
        // The three-room flat is not yet in the catalog before the application is accepted.
        assertFalse(texts(flats).contains("3-комн. квартира"));

        // an application, accepted by the staff, goes to the catalog at a new revision
        String token = token("gleb@example.com", "secret4");
        // The application is added through the HTTP API with a form-encoded body, not through the
        // form, so the test only covers the catalog side.
        TestApp.http(mServer.url() + "/api/v1/user/estate/add?token=" + token, "estateType=flat&dealType=sale"
                + "&city=5490497d3864968447a4e371&address=ул.+Мира,+12&description=У+парка&saleSum=6100000&roomCount=3");
        String mine = TestApp.http(mServer.url() + "/api/v1/user/estate?token=" + token, null);
        // The application id is taken from the user's list by its "estate-" prefix.
        Matcher id = Pattern.compile("\"_id\":\"(estate-[^\"]+)\"").matcher(mine);
        assertTrue(mine, id.find());
        // Accepting the application on the server returns true when the state change is applied.
        assertTrue(mServer.routes(RealtyRoutes.class).setRealtyApplicationState(id.group(1), "accepted", null));

        // Opening flats again is what makes the app load the new catalog revision.
        RealtyListActivity updated = openFlats(cityPack);
        TestApp.waitFor("updated flats", () -> texts(updated).contains("3-комн. квартира"));
        assertTrue(texts(updated).contains("2-комн. квартира"));
        // the new realty's address is placed on the map by the place look-up
        TestApp.clickListItem((ListView) updated.findViewById(R.id.realty_listview), "3-комн. квартира");
        RealtyActivity realty = TestApp.next(updated, RealtyActivity.class);
        TestApp.waitFor("realty", () -> texts(realty).contains("ул. Мира, 12"));
        CardMapPreView map = (CardMapPreView) realty.findViewById(R.id.card_screen_map_preview);
        assertTrue(map.isShown());
        // Latitude and longitude both come from the place look-up of the new address.
        assertEquals(61.0050, map.getMapController().getMapCenter().getLat(), 1e-6);
        assertEquals(69.0120, map.getMapController().getMapCenter().getLon(), 1e-6);

        // taken out of the catalog: the next load drops it
        assertTrue(mServer.routes(RealtyRoutes.class).setRealtyApplicationState(id.group(1), "remove", null));
        RealtyListActivity reduced = openFlats(cityPack);
        // Both conditions sit in one wait, so a list that has not loaded yet is not mistaken for
        // one that dropped the flat.
        TestApp.waitFor("reduced flats", () -> !texts(reduced).contains("3-комн. квартира")
                && texts(reduced).contains("2-комн. квартира"));
    }

    private static RealtyListActivity openFlats(CityPackActivity cityPack) {
        return openEstateItem(cityPack, "Квартиры", RealtyListActivity.class);
    }

    private static MyRealtyApplicationsActivity openMyApplications(CityPackActivity cityPack) {
        return openEstateItem(cityPack, "Мои заявки", MyRealtyApplicationsActivity.class);
    }

    /** The drawer's real estate entry, then the row of the estate types list with the text. */
    private static <T extends Activity> T openEstateItem(CityPackActivity cityPack, String text, Class<T> type) {
        TestApp.openDrawerItem(cityPack, "Недвижимость");
        // Waits until the estate types list shows the entry before clicking it.
        TestApp.waitFor("estate types", () -> texts(cityPack).contains(text));
        // The estate types fragment's root view is the list itself, hence the cast.
        TestApp.clickListItem((ListView) cityPack.getSupportFragmentManager()
                .findFragmentByTag(EstateTypesFragment.TAG).getView(), text);
        return TestApp.next(cityPack, type);
    }

    /** My applications, then the add button and the flat kind: the empty form. */
    private static AddRealtyActivity openAddFlatForm(CityPackActivity cityPack) {
        // The add button asks for the kind first; picking flats starts the add activity.
        MyRealtyApplicationsActivity my = openMyApplications(cityPack);
        TestApp.click(my.findViewById(R.id.realty_add_button));
        pick("Квартиры");
        AddRealtyActivity add = TestApp.next(my, AddRealtyActivity.class);
        // The form counts as ready once its deal type choice is on screen.
        TestApp.waitFor("realty cities", () -> add.findViewById(R.id.deal_type_spinner).isShown());
        return add;
    }

    /** Answers the image pick with a small PNG file. */
    private static void addPhoto(Activity activity) throws Exception {
        // Adding a photo opens a source choice; picking the gallery starts an activity for a
        // result instead of picking in place.
        TestApp.click(activity.findViewById(R.id.add_photo_button));
        pick("Выбрать из галереи");
        // The pick intent is peeked so that the result can be delivered to that same request
        // below.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "flat.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 x 30 bitmap is written as a PNG into the cache directory, giving the form a
            // real file to read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Idling the main looper lets the activity handle the delivered result before the form is
        // saved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's applications as the stand-in lists them, after logging in through its API. */
    private String myApplicationsOnServer(String email, String password) {
        // Logs in anew on every call, so the listing always uses a fresh token.
        return TestApp.http(mServer.url() + "/api/v1/user/estate?token=" + token(email, password), null);
    }

    private String token(String email, String password) {
        String login = TestApp.http(mServer.url() + "/api/v1/login?email=" + email + "&password=" + password, null);
        // The token is cut out of the login JSON with a regex; if there is none, the assertion
        // fails and shows the whole response.
        Matcher token = Pattern.compile("\"accessToken\":\"([^\"]+)\"").matcher(login);
        assertTrue(login, token.find());
        return token.group(1);
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        // Asserting the field is shown makes a test fail on a hidden field instead of setting text
        // the user could not reach.
        assertTrue(field.isShown());
        field.setText(text);
    }

    /** Picks the row with the text in the latest dialog. */
    private static void pick(String text) {
        // Relies on the dialog just opened being the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TestApp.clickListItem(dialog.getListView(), text);
    }

    /** Clicks the choice view and picks the row with the text in the dialog it opens. */
    private static void choose(Activity activity, int viewId, String text) {
        // The choice view must be visible before it is clicked, which catches a form variant that
        // hides it.
        assertTrue(activity.findViewById(viewId).isShown());
        TestApp.click(activity.findViewById(viewId));
        pick(text);
    }
}

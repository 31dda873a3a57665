/*
 * Robolectric tests of account flows against a StubServer that setUp starts and tearDown stops.
 * Each test drives screens from a launched MainActivity or from a signed-in CityPackActivity, and
 * reads confirmation codes and new passwords from what UserRoutes records as mailed. Results are
 * checked through toasts, visible texts, the IUserInfoManager from the application context and the
 * server's own copy of the user, fetched with a fresh login. The drawer's header row opens profile
 * entries, and fragmentShown decides when their screens are ready. The refusal tests use
 * assertRefused to show that client-side checks start no user-manager operation at all.
 */
package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.menu.DrawerMenuFragment;
import ru.ralvodex.myugra.profile.EditEmailCombineFragment;
import ru.ralvodex.myugra.profile.EditPasswordFragment;
import ru.ralvodex.myugra.profile.EditUserInfoFragment;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.LoadAvatarFragment;
import ru.ralvodex.myugra.profile.LoginActivity;
import ru.ralvodex.myugra.profile.ProfileConfirmActivity;
import ru.ralvodex.myugra.profile.ProfileFragment;
import ru.ralvodex.myugra.profile.RegisterActivity;
import ru.ralvodex.myugra.profile.RegisterFragment;
import ru.ralvodex.myugra.profile.RestorePasswordActivity;
import ru.ralvodex.myugra.settings.SettingsFragment;
import stubserver.StubServer;
import stubserver.UserRoutes;

/**
 * Profile and sign-in jobs from the launcher against the server stand-in: register, confirm and
 * sign in, restore the password, the profile and its edits, the avatar, logout, VK and Facebook
 * login, the start loader and auth errors; then what the forms and the stand-in refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Seven characters, above the 6-character minimum that the short-password message is formatted
     * with.
     */
    private static final String EMAIL = "anna@example.ru";
    private static final String PASSWORD = "secret1";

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
    public void registerConfirmAndSignIn() {
        MainActivity main = TestApp.launch();
        click(main, R.id.register_button);
        RegisterActivity register = TestApp.next(main, RegisterActivity.class);

        // the agreement dialog shows the stand-in's text
        click(register, R.id.agreement_help_imgView);
        // The agreement dialog is a child fragment of RegisterFragment tagged "agreementDialog".
        // Its WebView content arrives asynchronously through loadDataWithBaseURL, hence the wait.
        DialogFragment dialog = (DialogFragment) register.getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG)
                .getChildFragmentManager().findFragmentByTag("agreementDialog");
        WebView agreement = (WebView) dialog.getDialog().findViewById(R.id.agreement_webview);
        TestApp.waitFor("agreement", () -> shadowOf(agreement).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.startsWith("Пользовательское соглашение"));

        type(register, R.id.email_edit_text, EMAIL);
        type(register, R.id.password_edit_text, PASSWORD);
        type(register, R.id.confirm_password_edit_text, PASSWORD);
        type(register, R.id.first_name_edit_text, "Анна");
        // The agreement box is ticked before the register click.
        click(register, R.id.agreement_checkbox);
        click(register, R.id.register_button);
        ProfileConfirmActivity confirm = TestApp.next(register, ProfileConfirmActivity.class);
        // The confirm screen opens with the registered address already filled in.
        assertEquals(EMAIL, ((EditText) confirm.findViewById(R.id.email_edit_text)).getText().toString());

        type(confirm, R.id.confirmation_code_edit_text, mailed(EMAIL));
        click(confirm, R.id.confirm_button);
        LoginActivity login = TestApp.next(confirm, LoginActivity.class);
        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, PASSWORD);
        click(login, R.id.login_button);
        // The city pack screen is expected as started from main, not from the login screen.
        CityPackActivity cityPack = TestApp.next(main, CityPackActivity.class);
        TestApp.waitFor("drawer", () -> drawerHeader(cityPack).contains("Анна"));
    }

    @Test
    public void restorePassword() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        MainActivity main = TestApp.launch();
        click(main, R.id.login_button);
        LoginActivity login = TestApp.next(main, LoginActivity.class);
        click(login, R.id.forgot_password_button);
        RestorePasswordActivity restore = TestApp.next(login, RestorePasswordActivity.class);
        type(restore, R.id.email_edit_text, EMAIL);
        click(restore, R.id.send_button);
        ProfileConfirmActivity confirm = TestApp.next(restore, ProfileConfirmActivity.class);
        assertEquals(restore.getString(R.string.toast_submit_code_was_sent), ShadowToast.getTextOfLatestToast());

        type(confirm, R.id.confirmation_code_edit_text, mailed(EMAIL));
        click(confirm, R.id.confirm_button);
        // Confirming finishes the confirm screen. The login screen under it is still alive, so the
        // next steps type into the same instance.
        TestApp.waitFor("restored", confirm::isFinishing);
        assertEquals(confirm.getString(R.string.toast_restore_password_success), ShadowToast.getTextOfLatestToast());

        // the new password is the one the stand-in mailed
        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, mailed(EMAIL));
        click(login, R.id.login_button);
        TestApp.next(main, CityPackActivity.class);
    }

    @Test
    public void editUserInfo() {
        CityPackActivity cityPack = signedIn();
        // the drawer's avatar block opens the profile
        TestApp.click(header(cityPack));
        // The profile's first visible text is the first name.
        assertEquals("Анна", profileTexts(cityPack).get(0));

        openProfileEntry(cityPack, R.id.edit_user_info_text_view, EditUserInfoFragment.TAG);
        type(cityPack, R.id.last_name_edit_text, "Петрова");
        click(cityPack, R.id.gender_button);
        // Item 1 of the gender dialog must become sex "f" on the server and the female label in
        // the profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(cityPack, R.id.birth_date_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Calendar.MARCH is zero-based, and the button shows the date as 05.03.1990.
        picker.getDatePicker().updateDate(1990, Calendar.MARCH, 5);
        TestApp.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("05.03.1990", ((TextView) cityPack.findViewById(R.id.birth_date_button)).getText().toString());
        click(cityPack, R.id.edit_user_info_button);

        TestApp.waitFor("edited profile", () -> fragmentShown(cityPack, ProfileFragment.TAG)
                && profileTexts(cityPack).contains("Анна\nПетрова"));
        Calendar now = Calendar.getInstance();
        // Full years since 1990, minus one while this year's 5 March is still ahead. On 4 March of
        // year Y that gives Y−1990−1, and from 5 March it gives Y−1990.
        int age = now.get(Calendar.YEAR) - 1990
                - (now.before(new GregorianCalendar(now.get(Calendar.YEAR), Calendar.MARCH, 5)) ? 1 : 0);
        // The plural resource picks the word form for the age, for example 1 against 5.
        String ageText = cityPack.getResources().getQuantityString(R.plurals.age, age, age);
        assertTrue(profileTexts(cityPack).toString(), profileTexts(cityPack).contains("Женщина, " + ageText));
        String user = serverUser(EMAIL, PASSWORD);
        // Only "1990-03-0" is matched, so any day from 01 to 09 in the stored birthDate passes.
        assertTrue(user, user.contains("\"last\":\"Петрова\"") && user.contains("\"sex\":\"f\"")
                && user.contains("\"birthDate\":\"1990-03-0"));
    }

    @Test
    public void editEmail() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_email_text_view, EditEmailCombineFragment.TAG);
        type(cityPack, R.id.new_email_edit_text, "new@example.ru");
        type(cityPack, R.id.password_edit_text, PASSWORD);
        click(cityPack, R.id.change_email_button);
        // The code form replaces the email form inside the same activity, and the code is mailed
        // to the new address.
        TestApp.waitFor("confirm form", () -> cityPack.findViewById(R.id.confirm_button) != null);
        type(cityPack, R.id.confirmation_code_edit_text, mailed("new@example.ru"));
        click(cityPack, R.id.confirm_button);

        // signed out: the start screen, the login screen over it
        assertStartsLoginOverMain(cityPack);
        // The email change signs the user out: there is no auth type, and the new address logs in
        // with the old password.
        assertNull(userInfoManager(cityPack).getAuthType());
        assertTrue(serverUser("new@example.ru", PASSWORD).contains("new@example.ru"));
    }

    @Test
    public void editPassword() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_password_text_view, EditPasswordFragment.TAG);
        type(cityPack, R.id.old_password_edit_text, PASSWORD);
        type(cityPack, R.id.new_password_edit_text, "secret2");
        type(cityPack, R.id.confirm_new_password_edit_text, "secret2");
        click(cityPack, R.id.change_password_button);
        // A password change also signs out, and afterwards only the new password is checked to log
        // in.
        assertStartsLoginOverMain(cityPack);
        assertEquals(cityPack.getString(R.string.toast_edit_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser(EMAIL, "secret2").contains(EMAIL));
    }

    @Test
    public void loadAvatar() throws IOException {
        CityPackActivity cityPack = signedIn();
        TestApp.click(header(cityPack).findViewById(R.id.profile_layout));
        // The profile block is expanded first so that the load-avatar entry exists. Dialog item 0
        // must start an activity for a result.
        TestApp.click(header(cityPack).findViewById(R.id.load_avatar_text_view));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(cityPack).getNextStartedActivityForResult().intent;
        // A 40×40 red PNG in the cache directory is the picked file, so the red checks can tell
        // the new avatar from any earlier one.
        File file = new File(cityPack.getCacheDir(), "avatar.png");
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the started intent so the activity's result handler
        // accepts it.
        shadowOf(cityPack).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestApp.waitFor("preview", () -> fragmentShown(cityPack, LoadAvatarFragment.TAG)
                && isRed(cityPack.findViewById(R.id.avatar_preview_view)));
        click(cityPack, R.id.load_avatar_button);

        TestApp.waitFor("profile avatar", () -> fragmentShown(cityPack, ProfileFragment.TAG)
                && isRed(cityPack.findViewById(R.id.avatar_view)));
        assertEquals(cityPack.getString(R.string.toast_load_avatar_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser(EMAIL, PASSWORD).contains("\"image\""));
        // the drawer shows it round and blurred
        TestApp.waitFor("drawer avatar", () -> isRed(header(cityPack).findViewById(R.id.rounded_avatar_view)));
        Drawable blurred = ((ImageView) header(cityPack).findViewById(R.id.blurred_avatar_view)).getDrawable();
        // The blurred drawer image must keep the source's 40-pixel width.
        assertEquals(40, ((BitmapDrawable) blurred).getBitmap().getWidth());
    }

    @Test
    public void logout() {
        CityPackActivity cityPack = signedIn();
        TestApp.openDrawerItem(cityPack, cityPack.getString(R.string.settings));
        TestApp.waitFor("settings", () -> fragmentShown(cityPack, SettingsFragment.TAG));
        click(cityPack, R.id.logout_text_view);
        // Logging out must return to MainActivity with its login button shown and no stored auth
        // type.
        MainActivity main = TestApp.next(cityPack, MainActivity.class);
        assertTrue(main.findViewById(R.id.login_button).isShown());
        assertNull(userInfoManager(main).getAuthType());
    }

    @Test
    public void vkLogin() {
        VKApiUserFull account = new VKApiUserFull();
        // The account is set on VKSdk before launch. The checks below need id 4242 as profileId,
        // sex 2 as "m" and bdate "1.2.1993" starting with "1993-0".
        account.id = 4242;
        account.first_name = "Иван";
        account.last_name = "Петров";
        account.bdate = "1.2.1993";
        account.sex = 2;
        VKSdk.setAccount(account);
        MainActivity main = TestApp.launch();
        click(main, R.id.vk_login_button);
        CityPackActivity cityPack = TestApp.next(main, CityPackActivity.class);
        TestApp.waitFor("drawer", () -> drawerHeader(cityPack).contains("Иван\nПетров"));
        assertEquals(IUserInfoManager.AuthType.VK, userInfoManager(main).getAuthType());
        // The manager's stored token works directly against the server, which shows the VK login
        // produced a server session.
        String user = TestApp.http(mServer.url() + "/api/v1/user?token=" + userInfoManager(main).getAccessToken(), null);
        assertTrue(user, user.contains("\"profileId\":\"4242\"") && user.contains("\"sex\":\"m\"")
                && user.contains("\"birthDate\":\"1993-0"));
    }

    /** The Facebook button reaches the real SDK: a session opens and the SDK's login screen starts. */
    @Test
    public void facebookLoginReachesSdk() {
        MainActivity main = TestApp.launch();
        click(main, R.id.facebook_login_button);
        // The fully qualified name is needed because the app's own LoginActivity is imported in
        // this file.
        assertEquals(com.facebook.LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
    }

    @Test
    public void startLoaderRefreshesStoredUser() {
        CityPackActivity signedIn = signedIn();
        String token = userInfoManager(signedIn).getAccessToken();
        // The name is changed on the server behind the app's back. A fresh launch must then show
        // the server's name in the drawer instead of the stored one.
        TestApp.http(mServer.url() + "/api/v1/user/edit?token=" + token, "name.first=Мария");
        // A stored sign-in lets the new MainActivity go straight on to CityPackActivity.
        CityPackActivity cityPack = TestApp.next(TestApp.launch(), CityPackActivity.class);
        TestApp.waitFor("refreshed name", () -> drawerHeader(cityPack).contains("Мария"));
    }

    /** A token the server no longer knows: an edit gets code 2, the app asks to sign in again. */
    @Test
    public void authErrorSignsOut() {
        CityPackActivity cityPack = signedIn();
        mServer.stop();
        // A restarted server holds none of the earlier users, so the token the app kept is no
        // longer known to it.
        mServer = TestApp.startServer();
        openProfileEntry(cityPack, R.id.edit_user_info_text_view, EditUserInfoFragment.TAG);
        click(cityPack, R.id.edit_user_info_button);
        MainActivity main = TestApp.next(cityPack, MainActivity.class);
        // The relogin toast comes with a return to MainActivity, and once its login options show
        // the stored auth type is cleared.
        assertEquals(main.getString(R.string.toast_relogin), ShadowToast.getTextOfLatestToast());
        // the start loader's refresh gets code 2 too and logs out
        TestApp.waitFor("login options", () -> main.findViewById(R.id.login_button).isShown());
        assertNull(userInfoManager(main).getAuthType());
    }

    @Test
    public void loginRefused() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        MainActivity main = TestApp.launch();
        click(main, R.id.login_button);
        LoginActivity login = TestApp.next(main, LoginActivity.class);
        // The first refusal, with both fields empty, is the wrong-email message, so the email is
        // checked before the password.
        assertRefused(login, R.id.login_button, login.getString(R.string.toast_wrong_email_error));
        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, "123");
        // "123" is too short. The message resource is formatted with the minimum length, 6.
        assertRefused(login, R.id.login_button, login.getString(R.string.toast_short_password_error, 6));
        type(login, R.id.password_edit_text, "wrong-password");
        click(login, R.id.login_button);
        // The wrong password passes the client checks and is refused by the server. The login
        // screen stays and nothing is stored.
        awaitToast(login, R.string.toast_wrong_email_password_pair_error);
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertNull(userInfoManager(login).getAuthType());
    }

    @Test
    public void registerRefused() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        MainActivity main = TestApp.launch();
        click(main, R.id.register_button);
        RegisterActivity register = TestApp.next(main, RegisterActivity.class);
        click(register, R.id.agreement_checkbox);
        type(register, R.id.email_edit_text, "ivan@");
        // Each refusal in order: "ivan@" is a bad address, five characters is too short, the two
        // passwords differ, and the first name is empty.
        assertRefused(register, R.id.register_button, register.getString(R.string.toast_wrong_email_error));
        type(register, R.id.email_edit_text, "ivan@example.ru");
        type(register, R.id.password_edit_text, "12345");
        assertRefused(register, R.id.register_button, register.getString(R.string.toast_short_password_error, 6));
        type(register, R.id.password_edit_text, "secret2");
        type(register, R.id.confirm_password_edit_text, "secret3");
        assertRefused(register, R.id.register_button, register.getString(R.string.toast_passwords_do_not_match_error));
        type(register, R.id.confirm_password_edit_text, "secret2");
        assertRefused(register, R.id.register_button, register.getString(R.string.toast_empty_first_name_error));
        // No mailed code for the new address means none of the refused clicks reached the server's
        // registration.
        assertNull(mailed("ivan@example.ru"));

        // refused by the stand-in: the e-mail is taken
        type(register, R.id.first_name_edit_text, "Иван");
        type(register, R.id.email_edit_text, EMAIL);
        click(register, R.id.register_button);
        // An address that is already registered passes the client checks and is refused by the
        // server with the already-used toast.
        awaitToast(register, R.string.toast_email_already_used);
        assertTrue(register.findViewById(R.id.register_button).isShown());

        // a wrong confirmation code keeps the confirm screen
        type(register, R.id.email_edit_text, "ivan@example.ru");
        click(register, R.id.register_button);
        ProfileConfirmActivity confirm = TestApp.next(register, ProfileConfirmActivity.class);
        // Picks a code certain to differ from the mailed one: "000000", or "111111" when the
        // mailed code is "000000".
        type(confirm, R.id.confirmation_code_edit_text, "000000".equals(mailed("ivan@example.ru")) ? "111111" : "000000");
        click(confirm, R.id.confirm_button);
        awaitToast(confirm, R.string.toast_wrong_confirmation_code_error);
        assertTrue(confirm.findViewById(R.id.confirm_button).isShown());
    }

    @Test
    public void profileEditsRefused() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_user_info_text_view, EditUserInfoFragment.TAG);
        type(cityPack, R.id.first_name_edit_text, "");
        // An empty first name is refused locally before any edit is sent.
        assertRefused(cityPack, R.id.edit_user_info_button, cityPack.getString(R.string.toast_empty_first_name_error));

        openProfileEntry(cityPack, R.id.edit_password_text_view, EditPasswordFragment.TAG);
        type(cityPack, R.id.old_password_edit_text, "not-my-password");
        type(cityPack, R.id.new_password_edit_text, "secret2");
        type(cityPack, R.id.confirm_new_password_edit_text, "secret3");
        // Differing new passwords are refused locally first. Once they match, the server refuses
        // the wrong old password.
        assertRefused(cityPack, R.id.change_password_button,
                cityPack.getString(R.string.toast_new_passwords_do_not_match_error));
        type(cityPack, R.id.confirm_new_password_edit_text, "secret2");
        click(cityPack, R.id.change_password_button);
        awaitToast(cityPack, R.string.toast_old_password_do_not_match_error);
        // After the server's refusal the activity stays open and the original password still logs
        // in.
        assertFalse(cityPack.isFinishing());
        assertTrue(serverUser(EMAIL, PASSWORD).contains(EMAIL));
    }

    private CityPackActivity signedIn() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn(EMAIL, PASSWORD);
        // The test waits for the drawer header to show the name before handing the screen to the
        // test.
        TestApp.waitFor("drawer", () -> drawerHeader(cityPack).contains("Анна"));
        return cityPack;
    }

    /** The drawer's profile block: the menu list's header row. */
    private static View header(CityPackActivity activity) {
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(DrawerMenuFragment.TAG)
                .getView().findViewById(R.id.simple_list_view);
        // Row 0 of the drawer list's adapter, built with a null convertView.
        return list.getAdapter().getView(0, null, list);
    }

    private static List<String> drawerHeader(CityPackActivity activity) {
        return TestApp.visibleTexts(header(activity));
    }

    /** Expands the drawer's profile block, clicks one of its entries and waits for its screen. */
    private static void openProfileEntry(CityPackActivity activity, int entryId, String fragmentTag) {
        View header = header(activity);
        // The block is only clicked open when its entries are hidden, because tests open several
        // entries in turn from the same block.
        if (header.findViewById(R.id.edit_profile_layout).getVisibility() != View.VISIBLE) {
            TestApp.click(header.findViewById(R.id.profile_layout));
        }
        TestApp.click(header.findViewById(entryId));
        TestApp.waitFor(fragmentTag, () -> fragmentShown(activity, fragmentTag));
    }

    private static boolean fragmentShown(CityPackActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The content container must also be shown, so a fragment that exists but is covered does
        // not count.
        return fragment != null && fragment.getView() != null
                && activity.findViewById(R.id.content_container).isShown();
    }

    private static List<String> profileTexts(CityPackActivity activity) {
        TestApp.waitFor("profile", () -> fragmentShown(activity, ProfileFragment.TAG));
        return TestApp.visibleTexts(activity.getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG).getView());
    }

    private static boolean isRed(View imageView) {
        Drawable drawable = ((ImageView) imageView).getDrawable();
        // Only a BitmapDrawable whose pixel (1,1) equals Color.RED exactly counts, so a
        // placeholder or a scaled, blended image fails.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) == Color.RED;
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void click(Activity activity, int id) {
        TestApp.click(activity.findViewById(id));
    }

    private static void awaitToast(Activity activity, int messageId) {
        String message = activity.getString(messageId);
        TestApp.waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A click that the form refuses with its own message, starting no operation. */
    private static void assertRefused(Activity activity, int buttonId, String message) {
        // Collects the id of every operation that starts while the button is being checked.
        List<Integer> started = new ArrayList<>();
        IUserInfoManager.OnOperationListener listener = new IUserInfoManager.OnOperationListener() {
            @Override
            public void onOperationStart(IUserInfoManager sender, int operation) {
                started.add(operation);
            }

            @Override
            public void onOperationFinish(IUserInfoManager sender, int operation, OperationResult<Boolean> result) {
            }
        };
        userInfoManager(activity).registerOnOperationListener(listener);
        // Clearing the toasts stops an earlier message from satisfying the wait below.
        ShadowToast.reset();
        click(activity, buttonId);
        TestApp.waitFor("message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Waits another 300 ms so that an operation started asynchronously after the toast is
        // still recorded.
        long end = System.currentTimeMillis() + 300;
        TestApp.waitFor("a while", () -> System.currentTimeMillis() > end);
        // The listener is removed before the assertion, so a failing check does not leave it
        // registered.
        userInfoManager(activity).unregisterOnOperationListener(listener);
        assertEquals("operations started", "[]", started.toString());
    }

    private static void assertStartsLoginOverMain(Activity activity) {
        TestApp.waitFor("login screen", activity::isFinishing);
        // The started activities come back in start order: the login screen first, then the start
        // screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String mailed(String email) {
        // Null when nothing was mailed to the address, which registerRefused relies on.
        return mServer.routes(UserRoutes.class).lastMailedCode(email);
    }

    /** The user as the stand-in keeps it, read with a fresh login. */
    private String serverUser(String email, String password) {
        // The address goes into the URL as it is, without encoding, and a login without an
        // accessToken fails at once.
        String login = TestApp.http(mServer.url() + "/api/v1/login?email=" + email + "&password=" + password, null);
        assertTrue(login, login.contains("accessToken"));
        String token = login.replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
        return TestApp.http(mServer.url() + "/api/v1/user?token=" + token, null);
    }

    private static IUserInfoManager userInfoManager(Context context) {
        // The application object has to implement IManagerFactory, and every helper here gets the
        // same user manager through it.
        return ((IManagerFactory) context.getApplicationContext()).getUserInfoManager();
    }
}

package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Calendar;
import java.util.List;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.menu.DrawerMenuFragment;
import ru.ralvodex.myugra.profile.EditEmailCombineFragment;
import ru.ralvodex.myugra.profile.EditPasswordFragment;
import ru.ralvodex.myugra.profile.EditUserInfoFragment;
import ru.ralvodex.myugra.profile.IUserInfoManager;
import ru.ralvodex.myugra.profile.LoadAvatarFragment;
import ru.ralvodex.myugra.profile.LoginActivity;
import ru.ralvodex.myugra.profile.ProfileConfirmActivity;
import ru.ralvodex.myugra.profile.ProfileConfirmFragment;
import ru.ralvodex.myugra.profile.ProfileFragment;
import ru.ralvodex.myugra.profile.RegisterActivity;
import ru.ralvodex.myugra.profile.RegisterFragment;
import ru.ralvodex.myugra.profile.RestorePasswordActivity;
import ru.ralvodex.myugra.settings.SettingsFragment;
import stubserver.StubServer;
import stubserver.UserRoutes;

/**
 * Profile and sign-in jobs from the launcher against the server stand-in: register, confirm and
 * sign in, log in, restore the password, the profile and its edits, VK login, the start loader.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private StubServer mServer;

    private static final String EMAIL = "anna@example.ru";
    private static final String PASSWORD = "secret1";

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
        TestApp.click(main.findViewById(R.id.register_button));
        RegisterActivity register = TestApp.next(main, RegisterActivity.class);

        // the agreement dialog shows the stand-in's text
        TestApp.click(register.findViewById(R.id.agreement_help_imgView));
        WebView agreement = dialogView(register, RegisterFragment.TAG, "agreementDialog", R.id.agreement_webview);
        TestApp.waitFor("agreement", () -> shadowOf(agreement).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.startsWith("Пользовательское соглашение"));

        type(register, R.id.email_edit_text, EMAIL);
        type(register, R.id.password_edit_text, PASSWORD);
        type(register, R.id.confirm_password_edit_text, PASSWORD);
        type(register, R.id.first_name_edit_text, "Анна");
        TestApp.click(register.findViewById(R.id.agreement_checkbox));
        TestApp.click(register.findViewById(R.id.register_button));
        ProfileConfirmActivity confirm = TestApp.next(register, ProfileConfirmActivity.class);
        assertEquals(EMAIL, text(confirm, R.id.email_edit_text));

        type(confirm, R.id.confirmation_code_edit_text, mServer.routes(UserRoutes.class).lastMailedCode(EMAIL));
        TestApp.click(confirm.findViewById(R.id.confirm_button));
        LoginActivity login = TestApp.next(confirm, LoginActivity.class);

        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, PASSWORD);
        TestApp.click(login.findViewById(R.id.login_button));
        CityPackActivity cityPack = TestApp.next(main, CityPackActivity.class);
        TestApp.waitFor("drawer", () -> drawerHeader(cityPack).contains("Анна"));
    }

    @Test
    public void restorePassword() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        MainActivity main = TestApp.launch();
        TestApp.click(main.findViewById(R.id.login_button));
        LoginActivity login = TestApp.next(main, LoginActivity.class);
        TestApp.click(login.findViewById(R.id.forgot_password_button));
        RestorePasswordActivity restore = TestApp.next(login, RestorePasswordActivity.class);
        type(restore, R.id.email_edit_text, EMAIL);
        TestApp.click(restore.findViewById(R.id.send_button));
        ProfileConfirmActivity confirm = TestApp.next(restore, ProfileConfirmActivity.class);
        assertEquals(restore.getString(R.string.toast_submit_code_was_sent), ShadowToast.getTextOfLatestToast());

        type(confirm, R.id.confirmation_code_edit_text, mailed(EMAIL));
        TestApp.click(confirm.findViewById(R.id.confirm_button));
        TestApp.waitFor("restored", confirm::isFinishing);
        assertEquals(confirm.getString(R.string.toast_restore_password_success), ShadowToast.getTextOfLatestToast());

        // the new password is the one the stand-in mailed
        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, mailed(EMAIL));
        TestApp.click(login.findViewById(R.id.login_button));
        TestApp.next(main, CityPackActivity.class);
    }

    @Test
    public void editUserInfo() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_user_info_text_view);
        EditUserInfoFragment edit = fragment(cityPack, EditUserInfoFragment.TAG);
        View form = edit.getView();
        ((EditText) form.findViewById(R.id.last_name_edit_text)).setText("Петрова");
        TestApp.click(form.findViewById(R.id.gender_button));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestApp.click(form.findViewById(R.id.birth_date_button));
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.getDatePicker().updateDate(1990, Calendar.MARCH, 5);
        TestApp.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("05.03.1990", ((TextView) form.findViewById(R.id.birth_date_button)).getText().toString());
        TestApp.click(form.findViewById(R.id.edit_user_info_button));

        ProfileFragment profile = fragment(cityPack, ProfileFragment.TAG);
        List<String> texts = TestApp.visibleTexts(profile.getView());
        assertTrue(texts.toString(), texts.contains("Анна\nПетрова"));
        assertTrue(texts.toString(), texts.get(texts.size() - 1).startsWith("Женщина, "));
        String user = serverUser(EMAIL, PASSWORD);
        assertTrue(user, user.contains("\"last\":\"Петрова\"") && user.contains("\"sex\":\"f\"")
                && user.contains("\"birthDate\":\"1990-03-0"));
    }

    @Test
    public void editEmail() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_email_text_view);
        EditEmailCombineFragment combine = fragment(cityPack, EditEmailCombineFragment.TAG);
        View form = combine.getView();
        ((EditText) form.findViewById(R.id.new_email_edit_text)).setText("new@example.ru");
        ((EditText) form.findViewById(R.id.password_edit_text)).setText(PASSWORD);
        TestApp.click(form.findViewById(R.id.change_email_button));
        TestApp.waitFor("confirm form", () -> combine.getChildFragmentManager()
                .findFragmentByTag(ProfileConfirmFragment.TAG) != null);
        View confirm = combine.getChildFragmentManager().findFragmentByTag(ProfileConfirmFragment.TAG).getView();
        ((EditText) confirm.findViewById(R.id.confirmation_code_edit_text)).setText(mailed("new@example.ru"));
        TestApp.click(confirm.findViewById(R.id.confirm_button));

        // signed out: the start screen, the login screen over it
        assertStartsLoginOverMain(cityPack);
        assertNull(userInfoManager(cityPack).getAuthType());
        assertTrue(serverUser("new@example.ru", PASSWORD).contains("new@example.ru"));
    }

    @Test
    public void editPassword() {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.edit_password_text_view);
        View form = fragment(cityPack, EditPasswordFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.old_password_edit_text)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.new_password_edit_text)).setText("secret2");
        ((EditText) form.findViewById(R.id.confirm_new_password_edit_text)).setText("secret2");
        TestApp.click(form.findViewById(R.id.change_password_button));
        assertStartsLoginOverMain(cityPack);
        assertEquals(cityPack.getString(R.string.toast_edit_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser(EMAIL, "secret2").contains(EMAIL));
    }

    @Test
    public void loadAvatar() throws IOException {
        CityPackActivity cityPack = signedIn();
        openProfileEntry(cityPack, R.id.load_avatar_text_view);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(cityPack).getNextStartedActivityForResult().intent;
        File file = new File(cityPack.getCacheDir(), "avatar.png");
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cityPack).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestApp.waitFor("load avatar screen", () -> fragmentShown(cityPack, LoadAvatarFragment.TAG));
        TestApp.click(cityPack.findViewById(R.id.load_avatar_button));

        fragment(cityPack, ProfileFragment.TAG);
        assertEquals(cityPack.getString(R.string.toast_load_avatar_success), ShadowToast.getTextOfLatestToast());
        assertTrue(serverUser(EMAIL, PASSWORD).contains("\"image\""));
        // the drawer shows it round and blurred
        View header = drawerList(cityPack).getAdapter().getView(0, null, drawerList(cityPack));
        TestApp.waitFor("drawer avatar", () -> {
            Drawable round = ((ImageView) header.findViewById(R.id.rounded_avatar_view)).getDrawable();
            return round instanceof BitmapDrawable
                    && ((BitmapDrawable) round).getBitmap().getPixel(1, 1) == Color.RED;
        });
        Bitmap blurred = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.blurred_avatar_view)).getDrawable()).getBitmap();
        assertEquals(40, blurred.getWidth());
    }

    @Test
    public void logout() {
        CityPackActivity cityPack = signedIn();
        TestApp.openDrawerItem(cityPack, cityPack.getString(R.string.settings));
        SettingsFragment settings = fragment(cityPack, SettingsFragment.TAG);
        TestApp.click(settings.getView().findViewById(R.id.logout_text_view));
        MainActivity main = TestApp.next(cityPack, MainActivity.class);
        assertTrue(main.findViewById(R.id.login_button).isShown());
        assertNull(userInfoManager(main).getAuthType());
    }

    private CityPackActivity signedIn() {
        TestApp.signUp(mServer, EMAIL, PASSWORD, "Анна");
        CityPackActivity cityPack = TestApp.startSignedIn(EMAIL, PASSWORD);
        TestApp.waitFor("drawer", () -> drawerHeader(cityPack).contains("Анна"));
        return cityPack;
    }

    /** Expands the drawer's profile block and clicks one of its entries. */
    private static void openProfileEntry(CityPackActivity activity, int entryId) {
        View header = drawerList(activity).getAdapter().getView(0, null, drawerList(activity));
        TestApp.click(header.findViewById(R.id.profile_layout));
        TestApp.click(header.findViewById(entryId));
    }

    private static boolean fragmentShown(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null
                && activity.findViewById(R.id.content_container).isShown();
    }

    /** Waits for the screen's main fragment with the tag and returns it. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, String tag) {
        TestApp.waitFor(tag, () -> fragmentShown(activity, tag));
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void assertStartsLoginOverMain(Activity activity) {
        TestApp.waitFor("login screen", activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String mailed(String email) {
        return mServer.routes(UserRoutes.class).lastMailedCode(email);
    }

    /** The user as the stand-in keeps it, read with a fresh login. */
    private String serverUser(String email, String password) {
        String login = TestApp.http(mServer.url() + "/api/v1/login?email=" + email + "&password=" + password, null);
        assertTrue(login, login.contains("accessToken"));
        String token = login.replaceAll(".*\"accessToken\":\"([^\"]+)\".*", "$1");
        return TestApp.http(mServer.url() + "/api/v1/user?token=" + token, null);
    }

    private static IUserInfoManager userInfoManager(Activity activity) {
        return ((IManagerFactory) activity.getApplication()).getUserInfoManager();
    }

    /** The texts of the drawer's profile block (the menu list's header row). */
    private static List<String> drawerHeader(CityPackActivity activity) {
        ListView list = drawerList(activity);
        return TestApp.visibleTexts(list.getAdapter().getView(0, null, list));
    }

    private static ListView drawerList(CityPackActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag(DrawerMenuFragment.TAG)
                .getView().findViewById(R.id.simple_list_view);
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** A view of the dialog fragment that the fragment with parentTag shows under tag. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T dialogView(FragmentActivity activity, String parentTag, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(parentTag).getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return (T) dialog.getDialog().findViewById(id);
    }
}

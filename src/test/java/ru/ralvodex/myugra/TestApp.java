package ru.ralvodex.myugra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.menu.DrawerMenuFragment;
import ru.ralvodex.myugra.profile.LoginActivity;
import stubserver.StubServer;
import stubserver.UserRoutes;

/**
 * Test support: the server stand-in on loopback (the "myugra.server" setting points the app at
 * it), the app from its launcher, and the main looper run while loaders work in the background.
 */
public final class TestApp {

    private TestApp() {
    }

    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("myugra.server", server.url());
        return server;
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds: background
     * loaders post their results there, and delayed posts (the splash timeout) come due.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that {@code from} starts, checks its class and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
    }

    /** The app from its launcher, entered as a guest, up to its main screen. */
    public static CityPackActivity startAsGuest() {
        MainActivity main = launch();
        click(main.findViewById(R.id.guest_button));
        return next(main, CityPackActivity.class);
    }

    /**
     * Registers and confirms a user on the stand-in through its API, as the app's register and
     * confirm screens would (the confirmation code is the one the stand-in mailed).
     */
    public static void signUp(StubServer server, String email, String password, String name) {
        String query = "email=" + encode(email) + "&password=" + encode(password)
                + "&confirmPassword=" + encode(password) + "&name.first=" + encode(name);
        assertEquals("{\"code\":10}", http(server.url() + "/api/v1/register", query));
        String code = server.routes(UserRoutes.class).lastMailedCode(email);
        http(server.url() + "/api/v1/register?email=" + encode(email) + "&confirmationCode=" + code,
                null);
    }

    /** The app from its launcher, logged in by e-mail and password, up to its main screen. */
    public static CityPackActivity startSignedIn(String email, String password) {
        MainActivity main = launch();
        click(main.findViewById(R.id.login_button));
        LoginActivity login = next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        click(login.findViewById(R.id.login_button));
        return next(main, CityPackActivity.class);
    }

    /** Chooses the drawer menu's entry with the given text. */
    public static void openDrawerItem(CityPackActivity activity, String text) {
        DrawerMenuFragment menu = (DrawerMenuFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DrawerMenuFragment.TAG);
        clickListItem((ListView) menu.getView().findViewById(R.id.simple_list_view), text);
    }

    /** Clicks the row of the list (headers included) that shows the given text. */
    public static void clickListItem(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A GET, or a form POST when a body is given; returns the answer's text. */
    public static String http(String url, String formBody) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (formBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(formBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the activity's shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The first list view under the view, or null. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The shown list view under the view that has a row showing the text, or null. */
    public static ListView findList(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                    return list;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i), text);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under the root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view (a window's decor view for a whole screen) into target/screens/NAME.png (needs native graphics). */
    public static void screenshot(View view, String name) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

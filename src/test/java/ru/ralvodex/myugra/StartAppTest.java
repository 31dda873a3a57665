package ru.ralvodex.myugra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import stubserver.StubServer;

/**
 * The start: the app from its launcher as a guest, against the server stand-in, up to the main
 * screen. Each screen reached is drawn to target/screens and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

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
    public void guestReachesMainScreen() {
        MainActivity main = TestApp.launch();
        show(main, "1-launcher");
        assertTrue(main.findViewById(R.id.guest_button).isShown() || main.findViewById(R.id.splash_container).isShown());

        TestApp.click(main.findViewById(R.id.guest_button));
        CityPackActivity cityPack = TestApp.next(main, CityPackActivity.class);
        TestApp.waitFor("main screen", () -> TestApp.visibleTexts(cityPack.getWindow().getDecorView()).size() > 3);
        List<String> texts = show(cityPack, "2-main-screen");
        assertTrue(texts.toString(), texts.contains("Ханты-Мансийск"));
    }

    private static List<String> show(Activity activity, String name) {
        TestApp.screenshot(activity, name);
        List<String> texts = TestApp.visibleTexts(activity.getWindow().getDecorView());
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        return texts;
    }
}

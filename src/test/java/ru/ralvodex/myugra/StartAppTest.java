package ru.ralvodex.myugra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.ralvodex.myugra.catalog.citypack.CityPackActivity;
import ru.ralvodex.myugra.entities.City;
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

    /**
     * At the next start the cached city pack is checked against the stand-in's version: a pack of
     * the same version is kept as cached, an older one is replaced by the stand-in's.
     */
    @Test
    public void cachedCityPackIsKeptOrReplacedByItsVersion() throws Exception {
        TestApp.startAsGuest();
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "city_pack.json");
        TestApp.waitFor("the cached city pack", cached::exists);
        String pack = new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
        String version3 = "\"version\"\\s*:\\s*\"3\"";
        assertTrue(Pattern.compile(version3).matcher(pack).find());

        Files.write(cached.toPath(), pack.replace("Ханты-Мансийск", "Кэшированный город")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(citiesAtNextStart().contains("Кэшированный город"));

        Files.write(cached.toPath(), pack.replace("Ханты-Мансийск", "Кэшированный город")
                .replaceAll(version3, "\"version\":\"2\"").getBytes(StandardCharsets.UTF_8));
        List<String> cities = citiesAtNextStart();
        assertTrue(cities.toString(), cities.contains("Ханты-Мансийск"));
        assertFalse(cities.contains("Кэшированный город"));
    }

    /** The city names of the pack that the next start holds (as the city choice dialog lists them). */
    private static List<String> citiesAtNextStart() {
        TestApp.next(TestApp.launch(), CityPackActivity.class);
        List<String> names = new ArrayList<>();
        for (City city : ((IManagerFactory) RuntimeEnvironment.getApplication()).getCatalogManager()
                .getCityPack().copyCitiesList()) {
            names.add(city.name);
        }
        return names;
    }

    private static List<String> show(Activity activity, String name) {
        TestApp.screenshot(activity.getWindow().getDecorView(), name);
        List<String> texts = TestApp.visibleTexts(activity.getWindow().getDecorView());
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        return texts;
    }
}

package ru.ralvodex.myugra;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherLayoutInflates() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(R.id.splash_container));
    }
}

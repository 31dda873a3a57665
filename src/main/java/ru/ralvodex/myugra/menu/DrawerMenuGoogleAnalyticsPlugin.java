/*
 * Sends drawer menu analytics to Google Analytics through the base plugin's trackScreen and
 * trackEvent helpers: a screen hit when the drawer is shown, and an event when the profile area is
 * expanded.
 */
package ru.ralvodex.myugra.menu;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;

public final class DrawerMenuGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin implements IDrawerMenuAnalyticsPlugin {

    public DrawerMenuGoogleAnalyticsPlugin(GoogleTrackerWrapper googleTrackerWrapper) {
        super(googleTrackerWrapper);
    }

    @Override
    public void onDrawerMenuShown() {
        trackScreen("\u041c\u0435\u043d\u044e");
    }

    @Override
    public void onProfileExpandClick() {
        // The category is the same literal as the screen name tracked in onDrawerMenuShown.
        String category = "\u041c\u0435\u043d\u044e";
        String action = "\u0421\u043a\u0440\u044b\u0442\u0430\u044f \u043e\u0431\u043b\u0430\u0441\u0442\u044c";
        String label = "\u041e\u0442\u043a\u0440\u044b\u0442\u043e";

        trackEvent(category, action, label);
    }
}

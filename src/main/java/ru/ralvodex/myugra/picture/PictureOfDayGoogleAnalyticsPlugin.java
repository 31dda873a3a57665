/*
 * Turns this section's analytics callbacks into Google Analytics calls. Each method builds fixed
 * screen or event strings and passes them to trackScreen or trackEvent, inherited from
 * GoogleAnalyticsPlugin. The tracker wrapper given to the constructor is handed to that base
 * class.
 */
package ru.ralvodex.myugra.picture;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;

/**
 * Плагин Google Analytics для раздела «Картина дня»
 */
public final class PictureOfDayGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin implements IPictureOfDayAnalyticsPlugin {

    public PictureOfDayGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onPictureOfDayResume() {
        String screenName = "\u0413\u043b\u0430\u0432\u043d\u0430\u044f";
        trackScreen(screenName);
    }

    @Override
    public void onCityChoiceDialogResume() {
        String screenName = "\u0413\u043b\u0430\u0432\u043d\u0430\u044f - \u0412\u044b\u0431\u043e\u0440 \u0433\u043e\u0440\u043e\u0434\u0430";
        trackScreen(screenName);
    }

    @Override
    public void onPictureOfDayListScroll(int visibleItemsCount) {
        String category = "\u041a\u0430\u0440\u0442\u0438\u043d\u0430 \u0434\u043d\u044f";
        String action = "\u0421\u043a\u0440\u043e\u043b";
        // The depth is sent as a decimal string label; for example, 7 becomes "7".
        String label = String.valueOf(visibleItemsCount);
        trackEvent(category, action, label);
    }

    @Override
    public void onCityChoiceClick(String cityName) {
        String category = "\u041a\u0430\u0440\u0442\u0438\u043d\u0430 \u0434\u043d\u044f";
        String action = "\u0412\u044b\u0431\u043e\u0440 \u0433\u043e\u0440\u043e\u0434\u0430";
        // The city name is passed on as the label unchanged, so a null name reaches trackEvent as
        // null.
        String label = cityName;
        trackEvent(category, action, label);
    }
}

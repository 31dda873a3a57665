/*
 * Reports map screens and map clicks to Google Analytics through the tracker wrapper held by the
 * GoogleAnalyticsPlugin base class. The resume callbacks send screen views with trackScreen, and
 * the two click callbacks send events with trackEvent, both events under the MAP category.
 */
package ru.ralvodex.myugra.base.map;

import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;

/**
 * Map analytics plugged in directly to {@link GoogleTrackerWrapper}
 */

public final class MapGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin implements IMapAnalyticsPlugin {

    private final static String MAP = "Карта";

    /**
     * Maps filter keys to event labels. It is shared by all instances, filled once when the class
     * loads and holds three keys.
     */
    private final static Map<String, String> sCategoryKeysToLabels = new HashMap<String, String>();
    static {
        sCategoryKeysToLabels.put("razmeshchenye", "Организации");
        sCategoryKeysToLabels.put("eda", "Еда");
        sCategoryKeysToLabels.put("dosug", "Развлечения");
    }

    public MapGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onCityMapScreenResume() {
        trackScreen(MAP);
    }

    @Override
    public void onEntityMapScreenResume(BaseEntity entity) {
        // Builds a screen name of the form "Карточка - <title> - Карта", so a title X gives
        // "Карточка - X - Карта"; entity must be non-null.
        StringBuilder builder = new StringBuilder();
        builder.append("Карточка").append(" - ")
                .append(entity.title).append(" - ")
                .append(MAP);
        final String screenName = builder.toString();
        trackScreen(screenName);
    }

    @Override
    public void onContactUsMapScreenResume() {
        trackScreen("Обратная связь - Карта");
    }

    @Override
    public void onFilterClick(String filterKey) {
        final String category = MAP;
        final String action = "Фильтр";
        // A filterKey that is not one of the three keys gives a null label, which is passed to
        // trackEvent as is.
        final String label = sCategoryKeysToLabels.get(filterKey);
        trackEvent(category, action, label);
    }

    @Override
    public void onCardPointClick(Card card) {
        final String category = MAP;
        final String action = "Информация об объекте";
        final String label = card.title;
        trackEvent(category, action, label);
    }
}

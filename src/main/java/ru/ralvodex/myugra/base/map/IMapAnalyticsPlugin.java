/*
 * Analytics hooks for the map screens: three screen-resume callbacks and two click events. ID is
 * the resource id under which MapLocationFragment fetches this plugin from the analytics manager.
 */
package ru.ralvodex.myugra.base.map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;

public interface IMapAnalyticsPlugin extends IAnalyticsPlugin {

    public final static int ID = R.id.map_analytics_plugin;

    public void onCityMapScreenResume();

    public void onEntityMapScreenResume(BaseEntity entity);

    public void onContactUsMapScreenResume();

    public void onFilterClick(String filterKey);

    public void onCardPointClick(Card card);
}

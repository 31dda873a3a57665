package ru.ralvodex.myugra.picture;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;

/**
 * Интерфейс трэкер-плагина для раздела «Картина дня»
 */
public interface IPictureOfDayAnalyticsPlugin extends IAnalyticsPlugin {
    /**
     * Lookup key for getPluginById. Being an R.id value, it differs from every other id resource
     * in the app.
     */
    int ID = R.id.picture_of_day_analytics_plugin;

    /**
     * Данный event-callback следует вызывать в onResume() у view/fragment,
     * находящегося на главном экране приложения
     */
    void onPictureOfDayResume();

    /**
     * Данный event-callback следует вызывать в onResume() у view/fragment диалога выбора городов
     */
    void onCityChoiceDialogResume();

    /**
     * Данный event-callback следует вызывать при прокрутке списков,
     * которые находятся на главном экране.
     * @param visibleItemsCount позиция последнего видимого итема
     */
    void onPictureOfDayListScroll(int visibleItemsCount);

    /**
     * Данный event-callback следует вызывать при выборе города в диалоге выбора городов
     * @param cityName название выбранного города
     */
    void onCityChoiceClick(String cityName);
}

package ru.ralvodex.myugra.menu;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;

/**
 * Интерфейс для аналитики панели меню
 */
public interface IDrawerMenuAnalyticsPlugin extends IAnalyticsPlugin {

    /**
     * Идентификатор плагина.
     */
    int ID = R.id.drawer_menu_analytics_plugin;

    /**
     * Нажат раскрыть профиль
     */
    void onProfileExpandClick();

    /**
     * Показана панель навигации
     */
    void onDrawerMenuShown();

}

/*
 * Maps each settings-screen analytics callback to a Google Analytics screen view or event through
 * the inherited trackScreen and trackEvent helpers. One shared category string serves as both the
 * screen name and the event category, so all settings events group under that screen.
 */
package ru.ralvodex.myugra.settings;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;

public final class SettingsGoogleAnalyticsPlugin extends GoogleAnalyticsPlugin
        implements ISettingsAnalyticsPlugin {

    private static final String SETTINGS = "Настройки";

    public SettingsGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    @Override
    public void onSettingsScreenResume() {
        trackScreen(SETTINGS);
    }

    @Override
    public void onGcmNotificationEnabled(boolean enabled) {
        // The label depends only on the boolean, so turning the setting on and turning it off give
        // two different labels under the same action.
        trackEvent(SETTINGS, "Уведомления", enabled ? "Включено" : "Выключено");
    }

    @Override
    public void onNotificationVibrationEnabled(boolean enabled) {
        trackEvent(SETTINGS, "Вибрация", enabled ? "Включено" : "Выключено");
    }

    @Override
    public void onClearCacheClick() {
        trackEvent(SETTINGS, "Очистка КЭШ", "Подтверждено");
    }

    @Override
    public void onClearCacheDialog() {
        trackEvent(SETTINGS, "Очистка КЭШ", "Диалоговое окно");
    }

    @Override
    public void onClearCacheCancel() {
        trackEvent(SETTINGS, "Очистка КЭШ", "Отмена");
    }
}

/*
 * Declares the analytics callbacks that the settings screen fires, and the ID under which the
 * screen looks this plugin up from the analytics manager.
 */
package ru.ralvodex.myugra.settings;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;

public interface ISettingsAnalyticsPlugin extends IAnalyticsPlugin {

    int ID = R.id.settings_analytics_plugin;

    void onSettingsScreenResume();

    void onGcmNotificationEnabled(boolean enabled);

    void onNotificationVibrationEnabled(boolean enabled);

    void onClearCacheClick();

    void onClearCacheDialog();

    void onClearCacheCancel();
}

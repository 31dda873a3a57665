/*
 * Keeps three on/off settings in memory, loads them from SharedPreferences once in the constructor
 * and writes each change straight back. Getters read only the in-memory copies, so a later change
 * that other code makes to the same preferences is not seen through this object. Each setter
 * updates memory first and then commits to storage.
 */
package ru.ralvodex.myugra.settings;

import android.content.SharedPreferences;

public final class DefaultSettingsManager implements ISettingsManager {

    /**
     * These strings are the storage keys, and renaming one orphans the value already stored under
     * the old key, so that setting falls back to its default.
     */
    private static final String GEOLOCATION_ENABLED = "ru.ralvodex.myugra.preference.GEOLOCATION_ENABLED";
    private static final String GCM_NOTIFICATION_ENABLED = "ru.ralvodex.myugra.preference.GCM_NOTIFICATION_ENABLED";
    private static final String NOTIFICATION_VIBRATION_ENABLED = "ru.ralvodex.myugra.preference.NOTIFICATION_VIBRATION_ENABLED";

    private final SharedPreferences mPreferences;

    private boolean mGeolocationEnabled;
    private boolean mGcmNotificationEnabled;
    private boolean mNotificationVibrationEnabled;

    public DefaultSettingsManager(SharedPreferences preferences) {
        mPreferences = preferences;
        // When nothing has been stored yet, every setting defaults to true.
        mGeolocationEnabled = mPreferences.getBoolean(GEOLOCATION_ENABLED, true);
        mGcmNotificationEnabled = mPreferences.getBoolean(GCM_NOTIFICATION_ENABLED, true);
        mNotificationVibrationEnabled = mPreferences.getBoolean(NOTIFICATION_VIBRATION_ENABLED, true);
    }

    @Override
    public boolean isGeolocationEnabled() {
        return mGeolocationEnabled;
    }

    @Override
    public void setGeolocationEnabled(boolean enabled) {
        mGeolocationEnabled = enabled;
        savePreference(GEOLOCATION_ENABLED, mGeolocationEnabled);
    }

    @Override
    public boolean isGcmNotificationEnabled() {
        return mGcmNotificationEnabled;
    }

    @Override
    public void setGcmNotificationEnabled(boolean enabled) {
        mGcmNotificationEnabled = enabled;
        savePreference(GCM_NOTIFICATION_ENABLED, mGcmNotificationEnabled);
    }

    @Override
    public boolean isNotificationVibrationEnabled() {
        return mNotificationVibrationEnabled;
    }

    @Override
    public void setNotificationVibrationEnabled(boolean enabled) {
        mNotificationVibrationEnabled = enabled;
        savePreference(NOTIFICATION_VIBRATION_ENABLED, mNotificationVibrationEnabled);
    }

    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so each setter blocks its calling thread until the value is
        // stored.
        editor.commit();
    }
}

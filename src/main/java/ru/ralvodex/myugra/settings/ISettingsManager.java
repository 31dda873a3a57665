/*
 * Reads and writes three on/off settings: geolocation, GCM notifications and notification
 * vibration.
 */
package ru.ralvodex.myugra.settings;

public interface ISettingsManager {

    boolean isGeolocationEnabled();

    void setGeolocationEnabled(boolean enabled);

    boolean isGcmNotificationEnabled();

    void setGcmNotificationEnabled(boolean enabled);

    boolean isNotificationVibrationEnabled();

    void setNotificationVibrationEnabled(boolean enabled);
}

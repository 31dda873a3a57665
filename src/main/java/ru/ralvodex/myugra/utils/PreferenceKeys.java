package ru.ralvodex.myugra.utils;

/**
 * SharedPreferences keys of the signed-in user's data, as DefaultUserInfoManager writes them.
 */
public final class PreferenceKeys {

    /** Profile fields; removed on logout. */
    public static final String[] USER_PREFERENCE_KEYS = {
            "ru.ralvodex.myugra.preference.USER_ID",
            "ru.ralvodex.myugra.preference.USER_FIRST_NAME",
            "ru.ralvodex.myugra.preference.USER_LAST_NAME",
            "ru.ralvodex.myugra.preference.USER_EMAIL",
            "ru.ralvodex.myugra.preference.USER_PHONE",
            "ru.ralvodex.myugra.preference.USER_CITY",
            "ru.ralvodex.myugra.preference.USER_GENDER",
            "ru.ralvodex.myugra.preference.USER_BIRTHDATE"
    };

    /** Avatar image descriptor fields; written and removed together. */
    public static final String[] USER_IMAGE_PREFERENCE_KEYS = {
            "ru.ralvodex.myugra.preference.USER_IMAGE_ID",
            "ru.ralvodex.myugra.preference.USER_IMAGE_HOST",
            "ru.ralvodex.myugra.preference.USER_IMAGE_PATH",
            "ru.ralvodex.myugra.preference.USER_IMAGE_FILE_NAME"
    };

    private PreferenceKeys() {
    }
}

/*
 * Builds a setting from a server JSON object and exposes only its key and integer value. The title
 * and value together form the text returned by toString.
 */
package ru.ralvodex.myugra.entities;

import org.json.JSONObject;

/**
 * Глобальные настройки системы для Андроида
 * пока это объект общих параметров для работы приложения
 */
public class GlobalSetting {

    public static String INTERVAL_ROTATSYY_BANNEROV = "ynterval-rotatsyy-bannerov";

    private String id;
    private String key;
    private int value;
    private String alias;
    private String title;
    private int _v;

    public GlobalSetting(JSONObject json) {
        this.id = json.optString("_id");
        this.key = json.optString("key");
        // optInt yields 0 when "value" is absent or not numeric, and optString yields an empty
        // string for missing text fields, so missing fields do not throw.
        this.value = json.optInt("value");
        this.alias = json.optString("alias");
        this.title = json.optString("title");
        this._v = json.optInt("_v");
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return title + ": values=" + getValue();
    }
}

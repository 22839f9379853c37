/*
 * Reads and writes string values in one private preferences file, so every instance sees the same
 * keys, such as the tokenid that AppAction sends.
 */
package com.quasarix.zjz.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file: login token, profile and purchase state.
 */
public class SharedPreferencesSettings {
    private final SharedPreferences settings;

    public SharedPreferencesSettings(Context context) {
        settings = context.getSharedPreferences("zjz_settings", Context.MODE_PRIVATE);
    }

    public String getPreferenceValue(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public void setPreferenceValue(String key, String value) {
        // apply changes the in-memory value at once and writes it to disk later.
        settings.edit().putString(key, value).apply();
    }
}

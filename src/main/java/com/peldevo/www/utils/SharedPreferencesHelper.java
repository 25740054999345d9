/*
 * Wraps one private SharedPreferences file, opened by name, that holds every value as a string.
 */
package com.peldevo.www.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences sp;

    public SharedPreferencesHelper(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public Object getSharedPreference(String key, Object defaultObject) {
        // The default is turned into its text, so a default of 0 comes back as "0" and a null
        // default gives null when the key is absent.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}

package com.sollenia;

import android.content.SharedPreferences;

/**
 * Saves the menu's values, each under its key and index, in the file the Menu opens.
 */
public class Preferences {
    static SharedPreferences preferences;

    public static void saveInt(String key, int index, int value) {
        preferences.edit().putInt(index + "_" + key, value).apply();
    }

    public static void saveBoolean(String key, int index, boolean value) {
        preferences.edit().putBoolean(index + "_" + key, value).apply();
    }
}

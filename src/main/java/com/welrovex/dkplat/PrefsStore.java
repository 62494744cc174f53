/*
 * Each call reads or writes one value in the app's private "dkplat" preferences file, looked up
 * again through prefs(). Writes use apply(), so a read in the same process sees the new value
 * before it reaches disk.
 */
package com.welrovex.dkplat;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovex.chaosapp.application.BLYApplication;

/**
 * Values kept in the app's own shared preferences.
 */
public class PrefsStore {
    private static SharedPreferences prefs() {
        return BLYApplication.getApp().getSharedPreferences("dkplat", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives an empty string, not null, which is why callers test the result with
     * StringUtil.isEmpty.
     */
    public static String getString2(String key) {
        return prefs().getString(key, "");
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static long getLong2(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}

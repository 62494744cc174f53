/*
 * Answers, from android.os.Build fields read on each call, whether the device runs at least a
 * given API level and which vendor built it. No state is kept.
 */
package com.welrovex.chaos.helper.compat;

import android.os.Build;

/** API level and vendor checks. */
public class BuildCompat {

    /**
     * Each level check is true on that level and every later one; for example, isQ holds on API 29
     * and on API 30.
     */
    public static boolean isKitKatWatch() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isHuawei() {
        // Vendor checks ignore case, so "HUAWEI" and "Huawei" both match.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHonor() {
        return "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        // This check looks at the display build string, not the manufacturer, and a null DISPLAY
        // gives false.
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    /** Samsung builds carry the edge notification calls on the notification service. */
    public static boolean hasEdgeNotificationApi() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Huawei and Honor builds need the notification state reset after a cancel. */
    public static boolean needsCancelReset() {
        return isHuawei() || isHonor();
    }
}

package com.welrovex.chaos.helper.utils;

import android.util.Log;

public class ExceptionUtils {
    /** When off, only the exception itself is given instead of its whole stack trace. */
    public static boolean enabled;

    public static String getStackTraceString(Throwable e) {
        return enabled ? Log.getStackTraceString(e) : String.valueOf(e);
    }
}

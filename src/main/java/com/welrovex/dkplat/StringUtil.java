/*
 * Null-safe emptiness checks and a byte-size formatter.
 */
package com.welrovex.dkplat;

import java.util.Locale;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Bytes as B, KB, MB or GB with one decimal above bytes. */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int i = 0;
        // For 3221225472 the value goes 3145728 KB, then 3072 MB, then 3 GB and prints 3.0GB. The
        // loop stops at GB, so larger sizes stay in GB.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[i]);
    }
}

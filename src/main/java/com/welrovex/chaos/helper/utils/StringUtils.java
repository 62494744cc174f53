/*
 * Small string helpers for concatenation, appending a suffix and checking for emptiness.
 */
package com.welrovex.chaos.helper.utils;

public class StringUtils {
    /**
     * StringBuilder.append writes a null as the text "null", so the arguments ("a", null, 3) yield
     * "anull3".
     */
    public static String concatObjects(Object... objects) {
        StringBuilder builder = new StringBuilder();
        for (Object obj : objects) {
            builder.append(obj);
        }
        return builder.toString();
    }

    public static String concatStrings(String... strings) {
        StringBuilder builder = new StringBuilder();
        for (String str : strings) {
            builder.append(str);
        }
        return builder.toString();
    }


    /**
     * str must not be null. An empty suffix always counts as present, so str comes back unchanged.
     */
    public static String appendIfMissing(String str, String suffix) {
        if (!str.endsWith(suffix)) {
            return str + suffix;
        }
        return str;
    }

    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    public static boolean isNotEmpty(String str) {
        return (str != null && !str.isEmpty());
    }
}

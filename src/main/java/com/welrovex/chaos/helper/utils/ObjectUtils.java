package com.welrovex.chaos.helper.utils;

public class ObjectUtils {
    /**
     * Null-safe equals: two nulls are equal, otherwise a.equals(b) decides.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}

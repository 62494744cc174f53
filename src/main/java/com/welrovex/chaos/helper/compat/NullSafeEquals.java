/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.welrovex.chaos.helper.compat;

public class NullSafeEquals {

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

package com.welrovex.chaos.helper.utils;

public class StringHelper {

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }
}

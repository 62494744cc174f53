package com.welrovex.chaos.plugin.hook.secondary;

public class GooglePackages {

    public static boolean isGooglePackage(String packageName) {
        return packageName != null && (packageName.startsWith("com.google.")
                || packageName.equals("com.android.vending"));
    }
}

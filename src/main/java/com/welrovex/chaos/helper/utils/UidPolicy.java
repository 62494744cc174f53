package com.welrovex.chaos.helper.utils;

import com.welrovex.chaos.plugin.hook.secondary.GooglePackages;

/** Whether a plugin package is reported with the host's uid instead of its virtual one. */
public class UidPolicy {

    public static boolean useHostUid(String packageName) {
        return GooglePackages.isGooglePackage(packageName);
    }
}

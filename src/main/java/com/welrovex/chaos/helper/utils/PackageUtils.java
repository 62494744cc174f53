package com.welrovex.chaos.helper.utils;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrovex.chaos.core.ChaosCore;

/** Questions about an installed package: its code in a stack trace, its permissions, its meta-data. */
public class PackageUtils {

    /** Whether a frame of the throwable or of one of its causes runs code of the package. */
    public static boolean isCausedByPackage(Throwable th, String packageName) {
        if (packageName == null) {
            return false;
        }
        for (Throwable t = th; t != null; t = t.getCause()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(packageName + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the installed package asks for the fine location permission. */
    public static boolean requiresLocation(String packageName) {
        try {
            PackageInfo info = ChaosCore.getInstance().getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** True when the package carries no HMS client id, so it doesn't need the HMS account app. */
    public static boolean shouldSkipHms(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = ChaosCore.getInstance().getContext().getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        return info.metaData == null || !info.metaData.containsKey("com.huawei.hms.client.appid");
    }
}

package com.welrovex.dkplat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether the plugin is already run by another host app on the device (another install
 * whose PLUGIN_PACKAGE meta-data names the same plugin), so this host is a duplicate.
 */
public class MultiInstallChecker {
    public static boolean isDuplicateInstall(Context context, String hostPackage, String pluginPackage) {
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (!info.packageName.equals(hostPackage) && info.metaData != null
                    && pluginPackage.equals(info.metaData.getString("PLUGIN_PACKAGE"))) {
                return true;
            }
        }
        return false;
    }
}

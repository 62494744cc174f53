/*
 * Keeps the loaded packages in a static map by package name and keeps the package manager service
 * in step with it. Adding applies the plugin info, stores the package, sets a flag for plugin type
 * 0 or 1 and asks CPackageManagerService to analyze it. Removing deletes the package from the
 * service first, then from the map. Reads and writes of the map hold the class lock.
 */
package com.welrovex.chaos.host.pm;

import com.welrovex.chaos.host.pm.parser.PackageParserUtils;
import com.welrovex.chaos.host.pm.parser.VPackage;
import com.welrovex.chaos.parcel.PluginInfo;

import java.util.HashMap;

public class VPackageRegistry {

    final static HashMap<String, VPackage> packages = new HashMap<>();

    public static boolean typeZeroInstalled = false;
    public static boolean typeOneInstalled = false;

    public static VPackage getPackage(String packageName) {
        synchronized (VPackageRegistry.class) {
            return packages.get(packageName);
        }
    }

    public static int getPackageCount() {
        synchronized (VPackageRegistry.class) {
            return packages.size();
        }
    }

    public static PluginInfo getPluginInfo(String packageName) {
        synchronized (VPackageRegistry.class) {
            VPackage vPackage = packages.get(packageName);
            return vPackage != null ? vPackage.pluginInfo : null;
        }
    }

    /**
     * True once at least one type-0 and one type-1 plugin have been added; removal never clears
     * the flags.
     */
    public static boolean isFullyLoaded() {
        return typeZeroInstalled && typeOneInstalled;
    }

    public static void addPackage(VPackage vPackage, PluginInfo pluginInfo) {
        synchronized (VPackageRegistry.class) {
            PackageParserUtils.applyPluginInfo(pluginInfo, vPackage);
            synchronized (packages) {
                packages.put(vPackage.packageName, vPackage);
                if (pluginInfo.type == 0) {
                    typeZeroInstalled = true;
                } else if (pluginInfo.type == 1) {
                    typeOneInstalled = true;
                }
            }
            // Assigned under the class lock, so getPluginInfo, which takes the same lock, sees it
            // together with the map entry.
            vPackage.pluginInfo = pluginInfo;
            CPackageManagerService.get().analyzePackageLocked(vPackage);
        }
    }

    public static VPackage removePackage(String packageName) {
        synchronized (VPackageRegistry.class) {
            CPackageManagerService.get().deletePackageLocked(packageName);
            synchronized (packages) {
                return packages.remove(packageName);
            }
        }
    }

}

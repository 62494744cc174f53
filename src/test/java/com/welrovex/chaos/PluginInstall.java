package com.welrovex.chaos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.InputStream;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the stand-in plugin app (stubs/plugin, built to an APK by the pom) as a package the
 * system package manager knows: read from the APK's own manifest, with its source dir set to it.
 */
public class PluginInstall {
    public static String apkPath() {
        try (InputStream in = PluginInstall.class.getResourceAsStream("/echoplugin.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("apk");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static PackageInfo install(Context context) {
        String apk = apkPath();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        shadowOf(pm).installPackage(info);
        // the launcher entry of its manifest, which the archive info leaves out
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = info.packageName + ".EchoActivity";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        return info;
    }
}

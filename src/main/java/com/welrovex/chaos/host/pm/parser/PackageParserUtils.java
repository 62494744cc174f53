/*
 * Turns a plugin APK into a VPackage in two steps. parsePackage runs the framework parser and
 * copies the package fields and every activity, receiver, service and provider, with copies of
 * their intent filters, into VPackage components. applyPluginInfo then rewrites the package's
 * ApplicationInfo for the virtual environment and fills in process names. applyPluginInfo reads
 * vp.applicationInfo and vp.packageName, so it must run on a VPackage that parsePackage has
 * filled.
 */
package com.welrovex.chaos.host.pm.parser;

import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageParser;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.parcel.PluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a plugin APK with the framework's PackageParser into a VPackage.
 */
public class PackageParserUtils {

    public static VPackage parsePackage(File apk) throws PackageParser.PackageParserException {
        // Flags 0 ask the parser for no extra options; an APK it cannot read surfaces to the
        // caller as PackageParserException.
        PackageParser.Package p = new PackageParser().parsePackage(apk, 0);
        VPackage vp = new VPackage();
        vp.packageName = p.packageName;
        vp.sharedUserId = p.mSharedUserId;
        vp.versionCode = p.mVersionCode;
        vp.versionName = p.mVersionName;
        vp.applicationInfo = p.applicationInfo;
        vp.requestedPermissions.addAll(p.requestedPermissions);
        for (PackageParser.Activity a : p.activities) {
            add(vp.activities, a.info, a.intents);
        }
        // The parser hands receivers back as Activity records carrying ActivityInfo, which is why
        // they share the activities' element type.
        for (PackageParser.Activity a : p.receivers) {
            add(vp.receivers, a.info, a.intents);
        }
        for (PackageParser.Service s : p.services) {
            add(vp.services, s.info, s.intents);
        }
        for (PackageParser.Provider pr : p.providers) {
            add(vp.providers, pr.info, pr.intents);
        }
        return vp;
    }

    /**
     * Wraps one parsed component. Each filter is copied with the IntentFilter copy constructor, so
     * later changes to the VPackage filters leave the parser's objects alone, and each IntentInfo
     * points back to its component so a matched filter leads to it.
     */
    private static <I extends ComponentInfo> void add(List<VPackage.Component<I>> list, I info, ArrayList<? extends IntentFilter> intents) {
        VPackage.Component<I> component = new VPackage.Component<>(info);
        for (IntentFilter filter : intents) {
            component.intents.add(new VPackage.IntentInfo(new IntentFilter(filter), component));
        }
        list.add(component);
    }

    /**
     * Places the package in the virtual environment: its uid, APK and data directories, and the
     * process of each component.
     */
    public static void applyPluginInfo(PluginInfo pluginInfo, VPackage vp) {
        // app is the same object as vp.applicationInfo, so these writes change the package itself.
        ApplicationInfo app = vp.applicationInfo;
        app.uid = pluginInfo.cuid;
        app.sourceDir = pluginInfo.apkPath;
        app.publicSourceDir = pluginInfo.apkPath;
        app.dataDir = VirtualDirs.getUserPackageDir(vp.packageName).getPath();
        app.nativeLibraryDir = VirtualDirs.getUserPackageLibDir(vp.packageName).getPath();
        // With no process attribute the app runs in a process named after its package.
        if (app.processName == null) {
            app.processName = vp.packageName;
        }
        List<VPackage.Component<? extends ComponentInfo>> all = new ArrayList<>();
        all.addAll(vp.activities);
        all.addAll(vp.receivers);
        all.addAll(vp.services);
        all.addAll(vp.providers);
        // Every component gets this one ApplicationInfo instance, so a later change to app shows
        // through all of them. A component with its own processName keeps it and the rest inherit
        // the app's, so package "x" with no process attributes puts every component in "x".
        for (VPackage.Component<? extends ComponentInfo> c : all) {
            c.info.applicationInfo = app;
            if (c.info.processName == null) {
                c.info.processName = app.processName;
            }
        }
    }
}

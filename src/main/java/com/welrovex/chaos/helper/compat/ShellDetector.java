/*
 * Sets static flags describing which packing or protection wrapper an installed app appears to
 * use. It checks native library names in the app's virtual lib directory and its declared
 * Application class name. The flags are only ever set to true here, so across several detect calls
 * they accumulate rather than reflect the latest app.
 */
package com.welrovex.chaos.helper.compat;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.constants.VirtualDirs;

import java.io.File;

public class ShellDetector {
    public static boolean libShellA;

    public static boolean secWrapped;
    public static boolean baiduProtected;
    public static boolean ijmShelled;

    public static boolean neteaseWrapped;

    public static boolean ntunisdkWrapped;

    public static boolean larkWrapped;

    public static boolean excellianceWrapped;

    public static boolean vdogWrapped;

    public static boolean stubWrapped;

    /**
     * Runs two independent checks, so one call can raise both a library-based flag and a
     * class-name flag, for instance secWrapped and ijmShelled.
     */
    public static void detect(ApplicationInfo applicationInfo) {
        File libDir = new File(VirtualDirs.getUserPackageDir(applicationInfo.packageName), "lib");
        if (libDir.exists()) {
            String[] children = libDir.list();
            if (children != null) {
                // Names are matched by substring, and the scan stops at the first file matching
                // any marker, so at most one library flag is set per call; a missing directory or
                // a null listing skips this pass.
                for(String fileName : children) {
                    if(fileName.indexOf("libDexHelper") != -1 || fileName.indexOf("libSecShell") != -1) {
                        secWrapped = true;
                        break;
                    } else if(fileName.indexOf("libshella") != -1) {
                        libShellA = true;
                        break;

                    } else if(fileName.indexOf("libbaiduprotect") != -1) {
                        baiduProtected = true;
                        break;

                    } else if(fileName.indexOf("libexecmain.so") != -1 || fileName.indexOf("libijm-emulator.so") != -1) {
                        ijmShelled = true;
                        break;
                    }
                }
            }
        }

        // Comparing from the literal side tolerates a null Application class name, which simply
        // matches nothing.
        if("s.h.e.l.l.S".equals(applicationInfo.name)) {
            ijmShelled = true;

        } else if("com.secneo.apkwrapper.AW".equals(applicationInfo.name)) {
            secWrapped = true;

        } else if("com.netease.nis.wrapper.MyApplication".equals(applicationInfo.name)) {
            neteaseWrapped = true;

        } else if("com.netease.ntunisdk.unifix_hotfix_library.proxyApplication.UFProxyApplication".equals(applicationInfo.name)
            || "com.netease.ntunisdk.application.NtSdkApplication".equals(applicationInfo.name)){
            ntunisdkWrapped = true;

        } else if("com.stub.StubApp".equals(applicationInfo.name)) {
            stubWrapped = true;

        } else if("com.ss.android.lark.app.LarkApplication".equals(applicationInfo.name)) {
            larkWrapped = true;

        } else if("com.excelliance.open.LBApplication".equals(applicationInfo.name)) {
            excellianceWrapped = true;

        } else if("com.vdog.VDogApplication".equals(applicationInfo.name)) {
            vdogWrapped = true;
        }
    }
}

package com.welrovex.chaos.patch.appinfo;

import android.content.pm.ApplicationInfo;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosRuntime;

/**
 * When this app runs a package for the host named hostName in the other bitness, that package's
 * data and native libraries live in the stub user directories of this process's bitness (where
 * BLYApplication.processBitAssistant extracts the libraries).
 */
public class AppInfoPatcher {

    public static void fix(ApplicationInfo info, String hostName) {
        String pkg = info.packageName;
        if (ChaosRuntime.is64BitProcess) {
            info.dataDir = VirtualDirs.getStub64UserPackageDir(pkg).getPath();
            info.nativeLibraryDir = VirtualDirs.getStub64UserPackageLibDir(pkg).getPath();
        } else {
            info.dataDir = VirtualDirs.getStub32UserPackageDir(pkg).getPath();
            info.nativeLibraryDir = VirtualDirs.getStub32UserPackageLibDir(pkg).getPath();
        }
    }
}

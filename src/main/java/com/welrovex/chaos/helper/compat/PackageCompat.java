/*
 * Reads a package's bitness and copies its native libraries out of an APK. getAbiFlag decides from
 * the primaryCpuAbi field, read through a reflection handle. copyNativeLibraries walks the APK's
 * entries once for each ABI the device supports, taking them in order of preference.
 */
package com.welrovex.chaos.helper.compat;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ref.android.content.pm.ApplicationInfoL;

public class PackageCompat {

    public static int getAbi(PackageInfo info) {
        return getAbiFlag(info.applicationInfo);
    }

    /**
     * 0 for a package that runs 64-bit, 1 for 32-bit, as VActivityManagerService reads the
     * bitness. A package without native code runs as this process does.
     */
    public static int getAbiFlag(ApplicationInfo info) {
        // The field handle and its value can each be null; either case falls back to this
        // process's bitness.
        String abi = ApplicationInfoL.primaryCpuAbi != null ? ApplicationInfoL.primaryCpuAbi.get(info) : null;
        if (abi == null) {
            return ChaosRuntime.is64BitProcess ? 0 : 1;
        }
        // An ABI name containing "64", such as arm64-v8a or x86_64, gives 0; armeabi-v7a or x86
        // gives 1.
        return abi.contains("64") ? 0 : 1;
    }

    /**
     * Extracts the APK's native libraries for the first ABI of this device that it holds into
     * libDir.
     */
    public static void copyNativeLibraries(String packageName, File apk, File libDir) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            // Stops after the first ABI with at least one file. If arm64-v8a libraries are
            // present, the armeabi-v7a ones are never copied.
            for (String abi : Build.SUPPORTED_ABIS) {
                String prefix = "lib/" + abi + "/";
                boolean found = false;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    // Only files lying directly under lib/<abi>/ are taken; "lib/x86/sub/a.so" is
                    // skipped because a slash follows the prefix.
                    if (entry.isDirectory() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) {
                        continue;
                    }
                    found = true;
                    // libDir must already exist; otherwise opening the output stream throws an
                    // IOException.
                    File target = new File(libDir, name.substring(prefix.length()));
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // Mode 0755 lets every user read and execute the copied library.
                    FileUtils.changeMode(target.getPath(), 0755);
                }
                if (found) {
                    return;
                }
            }
        }
    }
}

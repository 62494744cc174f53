/*
 * Installs a plugin by parsing the APK of the same-named app already installed on the device. It
 * records a PluginInfo in VPackageRegistry, creates the app's data directories and appends the
 * name to the packages list file. loadPlugins replays installPlugin for every listed name at
 * start. unInstallPlugin removes the package from the registry and the list, then deletes its user
 * package directory. The synchronized methods keep installs and uninstalls, with their
 * read-modify-write of the list file, from interleaving.
 */
package com.welrovex.chaos.host.pm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.PackageCompat;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.host.IPluginManager;
import com.welrovex.chaos.host.am.UidAllocator;
import com.welrovex.chaos.host.pm.parser.PackageParserUtils;
import com.welrovex.chaos.host.pm.parser.VPackage;
import com.welrovex.chaos.parcel.InstallResult;
import com.welrovex.chaos.parcel.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a plugin from the app of the same package that the device has installed, and keeps
 * the list of installed plugins in packages.ini so that they are loaded again at start.
 */
public class VPluginManagerService extends IPluginManager.Stub {
    private static VPluginManagerService sInstance;

    private final UidAllocator mUids = new UidAllocator();
    /**
     * Written by setIsVip and read by isIoRedirectNewPolicy without the instance lock.
     */
    private boolean mVip;

    public static synchronized VPluginManagerService get() {
        if (sInstance == null) {
            sInstance = new VPluginManagerService();
        }
        return sInstance;
    }

    public synchronized void loadPlugins() {
        for (String name : readList()) {
            // Each start parses the APK currently installed on the device. The InstallResult is
            // not checked, so a listed name that fails to install stays in the list and is tried
            // again at the next start.
            installPlugin(name);
        }
    }

    @Override
    public synchronized InstallResult installPlugin(String packageName) {
        InstallResult result = new InstallResult();
        result.packageName = packageName;
        try {
            PackageInfo installed = ChaosCore.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
            // Prefers publicSourceDir and falls back to sourceDir when it is null.
            String apk = installed.applicationInfo.publicSourceDir != null ? installed.applicationInfo.publicSourceDir : installed.applicationInfo.sourceDir;
            VPackage vp = PackageParserUtils.parsePackage(new File(apk));
            // The parsed manifest must name the requested package; otherwise installation stops
            // with an error before anything is registered.
            if (!packageName.equals(vp.packageName)) {
                result.error = "package " + vp.packageName + " in " + apk;
                return result;
            }
            // Removing an existing registration first makes a reinstall replace the old package
            // rather than add to it.
            if (VPackageRegistry.getPluginInfo(packageName) != null) {
                VPackageRegistry.removePackage(packageName);
            }
            PluginInfo info = new PluginInfo();
            info.packageName = packageName;
            info.versionCode = vp.versionCode;
            info.versionName = vp.versionName;
            info.sdkInt = ChaosRuntime.SDK_INT;
            info.abi = PackageCompat.getAbi(installed);
            info.abiFlag = PackageCompat.getAbiFlag(installed.applicationInfo);
            // abiType and bitness both take the abiFlag value.
            info.abiType = info.abiFlag;
            info.bitness = info.abiFlag;
            info.cuid = mUids.getOrAllocateUid(vp);
            info.apkPath = apk;
            VPackageRegistry.addPackage(vp, info);
            VirtualDirs.createAppDataDirs(vp.applicationInfo);
            // The name is written only when it is new, so reinstalling or loading at start never
            // duplicates a line.
            List<String> names = readList();
            if (!names.contains(packageName)) {
                names.add(packageName);
                writeList(names);
            }
            result.success = true;
        } catch (PackageManager.NameNotFoundException e) {
            result.error = "not installed: " + packageName;
        } catch (Exception e) {
            result.error = e.toString();
        }
        return result;
    }

    @Override
    public PluginInfo getPluginInfo(String packageName) {
        return VPackageRegistry.getPluginInfo(packageName);
    }

    @Override
    public boolean isPluginInstalled(String packageName) {
        return getPluginInfo(packageName) != null;
    }

    @Override
    public synchronized boolean unInstallPlugin(String packageName) {
        // A null return means the package was not installed, so the list and files are left
        // untouched.
        if (VPackageRegistry.removePackage(packageName) == null) {
            return false;
        }
        List<String> names = readList();
        names.remove(packageName);
        writeList(names);
        FileUtils.deleteRecursive(VirtualDirs.getUserPackageDir(packageName));
        return true;
    }

    @Override
    public void setIsVip(boolean vip) {
        mVip = vip;
    }

    /**
     * Members get their files redirected into the virtual sdcard.
     */
    @Override
    public boolean isIoRedirectNewPolicy() {
        return mVip;
    }

    private static List<String> readList() {
        List<String> names = new ArrayList<>();
        File file = VirtualDirs.getPackagesListFile();
        try {
            if (file.exists()) {
                // Names are trimmed and blank lines skipped, so stray whitespace or empty lines in
                // the file add no entries.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        names.add(line.trim());
                    }
                }
            }
        } catch (IOException e) {
            // A read error is only printed, and the method returns whatever was read so far.
            e.printStackTrace();
        }
        return names;
    }

    private static void writeList(List<String> names) {
        File file = VirtualDirs.getPackagesListFile();
        // The parent directory is created first; the whole file is then rewritten as the names
        // joined by newlines, with no trailing newline.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.join("\n", names).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

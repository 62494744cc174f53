/*
 * Starts the ChaosCore runtime as soon as the base context is attached and keeps a static
 * reference to itself for getApp. onCreate first refreshes the native libraries of the package
 * named by PROXY_CHECK_PKG through processBitAssistant. It then installs a crash handler that
 * kills the process unless the crash is traced to the plugin package. Configuration changes are
 * forwarded to the plugin Application, and the monitor fields are plain holders with setters and
 * getters.
 */
package com.welrovex.chaosapp.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Process;
import android.util.Log;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.CrashHandler;
import com.welrovex.chaos.helper.compat.PackageCompat;
import com.welrovex.chaos.helper.utils.PackageUtils;
import com.welrovex.chaos.helper.utils.ExceptionUtils;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.hook.base.LogConfig;
import com.welrovex.dkplat.SecurityCheck;
import com.welrovex.dkplat.PrefsStore;

import java.io.File;

import org.json.JSONArray;

import ref.android.content.pm.ApplicationInfoL;

public class BLYApplication extends Application {
    private static BLYApplication instance;
    private String monitorApp;
    private JSONArray monitorLinks;
    public static boolean isLockFirstRun = true;
    static final String logTag = BLYApplication.class.getSimpleName();
    public static String PROXY_CHECK_PKG = null;
    public static String PROXY_HOST_NAME = null;

    public static BLYApplication getApp() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Assigned before ChaosCore initialization runs, so getApp already returns this instance
        // while it runs; initialization failures are only printed and startup continues.
        instance = this;
        ExceptionUtils.enabled = true;
        LogConfig.status = LogConfig.STATUS.ALWAYS;
        try {
            ChaosCore.getInstance().initialize(context);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public String getMonitorApp() {
        return this.monitorApp;
    }

    public JSONArray getMonitorLinks() {
        return this.monitorLinks;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Forwarded only when PluginImpl reports a plugin Application; exceptions it throws are
        // printed, not propagated.
        Application pluginApplication = PluginImpl.get().getPluginApplication();
        if (pluginApplication != null) {
            try {
                pluginApplication.onConfigurationChanged(configuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ChaosCore chaosCore = ChaosCore.getInstance();
        processBitAssistant();
        chaosCore.setCrashHandler2(new CrashHandler() {
            @Override
            public void handleCrash(Thread thread, Throwable th) {
                try {
                    Log.e(BLYApplication.logTag, "Uncaught异常 ", th);
                    // Crashes traced to the plugin package are only logged; any other crash resets
                    // the PiP task id to -1 and kills this process.
                    if (!PackageUtils.isCausedByPackage(th, PluginImpl.get().getPluginPackage())) {
                        ActivityManagerProxy.getInstance().setPipTaskId2(-1);
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void processBitAssistant() {
        File libDir;
        // Does nothing while PROXY_CHECK_PKG is null, which is its initial value.
        if (PROXY_CHECK_PKG != null) {
            try {
                if (ChaosRuntime.is64BitProcess) {
                    libDir = VirtualDirs.getStub64UserPackageLibDir(PROXY_CHECK_PKG);
                } else {
                    libDir = VirtualDirs.getStub32UserPackageLibDir(PROXY_CHECK_PKG);
                }
                // Preference keys are the package name plus a suffix, so a package p gives
                // p_verion, p_name and p_abi; a missing version defaults to 0.
                int savedVersionCode = PrefsStore.getInt(PROXY_CHECK_PKG + "_verion", 0);
                String savedVersionName = PrefsStore.getString2(PROXY_CHECK_PKG + "_name");
                PackageInfo packageInfo = ChaosCore.getInstance().getPackageManager().getPackageInfo(PROXY_CHECK_PKG, 0);
                // Falls back to armeabi only when the primaryCpuAbi field is unavailable; if the
                // field reads null, the ABI is treated as an empty string.
                String primaryCpuAbi = "armeabi";
                if (ApplicationInfoL.primaryCpuAbi != null) {
                    primaryCpuAbi = ApplicationInfoL.primaryCpuAbi.get(packageInfo.applicationInfo);
                }
                String abi = primaryCpuAbi != null ? primaryCpuAbi : "";
                // re-extract the native libraries when the stored ABI or version no longer matches
                if (!abi.equals(PrefsStore.getString2(PROXY_CHECK_PKG + "_abi")) || packageInfo.versionCode != savedVersionCode || !packageInfo.versionName.equals(savedVersionName)) {
                    // The directory is deleted and recreated before copying from the package's
                    // publicSourceDir, and the stored ABI, version code and name are written only
                    // after the copy, so a copy that throws leaves the old values and the check
                    // repeats on the next start.
                    FileUtils.deleteRecursive(libDir);
                    libDir.mkdirs();
                    PackageCompat.copyNativeLibraries(PROXY_CHECK_PKG, new File(packageInfo.applicationInfo.publicSourceDir), libDir);
                    PrefsStore.putInt(PROXY_CHECK_PKG + "_verion", packageInfo.versionCode);
                    PrefsStore.putString(PROXY_CHECK_PKG + "_name", packageInfo.versionName);
                    PrefsStore.putString(PROXY_CHECK_PKG + "_abi", abi);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reportPluginRun() {
        try {
            SecurityCheck.reportClone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMonitorApp(String packageName) {
        this.monitorApp = packageName;
    }

    public void setMonitorLinks(JSONArray links) {
        this.monitorLinks = links;
    }
}

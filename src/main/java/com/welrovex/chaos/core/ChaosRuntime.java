/*
 * Holds process-wide runtime state as public statics. init fills them once from Build, the host
 * package info and its manifest meta-data. It also classifies the process by name and detects
 * 64-bit mode through VMRuntime. setupRuntime later records the virtual package and process names
 * and renames the process. In a 32-bit plugin process, init rewrites Build's ABI lists to hide
 * 64-bit ABIs. crash is the shared failure path for remote errors.
 */
package com.welrovex.chaos.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.welrovex.chaos.assist.stub.StubInitializer;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.helper.utils.TaskUtils;
import com.welrovex.chaos.plugin.runtime.HiddenApiExemptor;
import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaosapp.application.BLYApplication;

import java.util.ArrayList;
import java.util.List;

import ref.RefField;
import ref.RefMethod;
import ref.RefMethodStatic;
import ref.android.app.ActivityThread;
import ref.android.content.pm.ApplicationInfoL;
import ref.android.ddm.DdmHandleAppName;
import ref.android.ddm.DdmHandleAppNameJBMR1;
import ref.dalvik.system.VMRuntime;

/**
 * Chaos的运行时环境
 */
public class ChaosRuntime {

    /**
     * 分身对应的应用包名
     */
    public static final String PARENT_PACKAGE = "com.welrovex.dkplat";
    /**
     * 分身对应的应用的应用名
     */
    public static final String PARENT_APP_NAME = "小X分身";

    private static final String TAG = ChaosRuntime.class.getSimpleName();

    /**
     * 分身的上下文
     */
    public static Context sContext;

    /**
     * Host包名
     */
    public static String sHostPackageName;

    public static String sHostProcessName;

    /**
     * Bound to the main looper when the class loads, so work posted from any thread runs on the
     * main thread.
     */
    public static final Handler sUIHandler = new Handler(Looper.getMainLooper());

    public static String IMEI = "";


    public static String FIX_TIME = "";


    /**
     * 当前进程类型
     */
    public static ProcessType sProcessType;

    /**
     * 当前安卓版本
     */
    public static int SDK_INT;
    /**
     * Stays 0 below Marshmallow, where Build.VERSION.PREVIEW_SDK_INT is not available.
     */
    public static int PREVIEW_SDK_INT;

    public static int[] sHostGID;

    public static int sHostTargetSdkVersion;

    public static String DEVICE;
    public static String MANUFACTURER;
    public static String DISPLAY;
    public static String BRAND;

    public static Object activityThread;

    /**
     * 包管理器
     */
    public static PackageManager sPM;

    //当前运行进程是64位还是32位
    public static boolean is64BitProcess = false;

    public static boolean isVip = false;

    public static boolean isVipSeted = false;

    public static String PLUGIN_PACKAGE = "";

    public static String PLUGIN_NAME = "";

    public static String APPLICATION_NAME = "";


    public static String CORE_VERSION_NAME = "";

    public static int CORE_VERSION = 0;

    public static int TIP_BG_RUN = 0;


    public static boolean SDCARD_VIRTUAL = false;

    /**
     * Default value, kept when init cannot reach ApplicationInfo.primaryCpuAbi through reflection.
     */
    public static String primaryCpuAbi
            = "armeabi";

    public static boolean isDependSystem = true;


    public static boolean isHarmony = false;

    /**
     * The generic return type lets callers write return crash(e) from any method, but it never
     * returns normally. A plugin process is killed; any other process gets a RuntimeException
     * wrapping e.
     */
    public static <T> T crash(RemoteException e) {
        e.printStackTrace();
        if (ChaosCore.getInstance().isPluginProcess()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        throw new RuntimeException(e);
    }


    public static void init(Context context) throws PackageManager.NameNotFoundException {
        sContext = context;
        SDK_INT = Build.VERSION.SDK_INT;
        DEVICE = Build.MODEL + "," + Build.MANUFACTURER;
        MANUFACTURER = Build.MANUFACTURER;
        DISPLAY = Build.DISPLAY;
        BRAND = Build.BRAND;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PREVIEW_SDK_INT = Build.VERSION.PREVIEW_SDK_INT;
        }
        // Runs before the reflective ActivityThread calls that follow it.
        HiddenApiExemptor.unlockHiddenApi();
        activityThread = ActivityThread.currentActivityThread.invoke();
        sHostPackageName = context.getPackageName();
        sHostProcessName = ActivityThread.getProcessName.invoke(activityThread);
        // Classifies the process by name, with the host package "pkg": "pkg" gives Main, "pkg:hs"
        // gives Host, and anything else, such as "pkg:p1", gives Plugin. Other is never assigned
        // here.
        if (sHostProcessName.equals(sHostPackageName)) {
            sProcessType = ProcessType.Main;
        } else if (sHostProcessName.equals(sHostPackageName + ":hs")) {
            sProcessType = ProcessType.Host;
        } else {
            sProcessType = ProcessType.Plugin;
        }
        // Reset to false first, so a missing VMRuntime.is64Bit reference leaves the process
        // treated as 32-bit.
        is64BitProcess = false;
        {
            RefMethod<Boolean> is64Bit = VMRuntime.is64Bit;
            if (is64Bit != null) {
                is64BitProcess = is64Bit.invoke(VMRuntime.getRuntime.invoke());
            }
        }

        sPM = context.getPackageManager();
        PackageInfo packageInfo = sPM.getPackageInfo(sHostPackageName, PackageManager.GET_META_DATA);
        sHostGID = packageInfo.gids;
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        sHostTargetSdkVersion = applicationInfo.targetSdkVersion;

        RefField<String> primaryCpuAbi = ApplicationInfoL.primaryCpuAbi;
        if (primaryCpuAbi != null) {
            ChaosRuntime.primaryCpuAbi = primaryCpuAbi.get(applicationInfo);
        }

        final String PROXY_CHECK_PKG = BLYApplication.PROXY_CHECK_PKG;
        // Proxy mode takes the plugin package from PROXY_CHECK_PKG and the label from the
        // PROXY_HOST_NAME app. A failed label lookup leaves APPLICATION_NAME unchanged, and
        // PLUGIN_NAME is not set in this branch.
        if (PROXY_CHECK_PKG != null) {
            PLUGIN_PACKAGE = PROXY_CHECK_PKG;
            try {
                ApplicationInfo proxyInfo = sPM.getApplicationInfo(BLYApplication.PROXY_HOST_NAME, 0);
                APPLICATION_NAME = (String) sPM.getApplicationLabel(proxyInfo);
            } catch (Exception e) {
            }
        } else {
            // Keys missing from the meta-data fall back to "", and the integer keys below fall
            // back to 0.
            PLUGIN_PACKAGE = applicationInfo.metaData.getString("PLUGIN_PACKAGE", "");
            APPLICATION_NAME = (String) sPM.getApplicationLabel(applicationInfo);
            PLUGIN_NAME = applicationInfo.metaData.getString("PLUGIN_NAME", "");
        }

        // The version, fix-time and tip values are read in both proxy and normal mode.
        CORE_VERSION_NAME = applicationInfo.metaData.getString("CORE_VERSION_NAME", "");
        CORE_VERSION = applicationInfo.metaData.getInt("CORE_VERSION", 0);

        FIX_TIME = applicationInfo.metaData.getString("FIX_TIME", "");
        TIP_BG_RUN = applicationInfo.metaData.getInt("TIP_BG_RUN", 0);

        if (BLYApplication.PROXY_CHECK_PKG == null) {
            // Only the value 1 enables SDCARD_VIRTUAL; in proxy mode the field keeps its previous
            // value.
            int vm = applicationInfo.metaData.getInt("SDCARD_VIRTUAL", 0);
            if (vm == 1) {
                SDCARD_VIRTUAL = true;
            } else {
                SDCARD_VIRTUAL = false;
            }
        }

        StubInitializer.init();

        StubManifest.init();

        // Harmony detection runs only when the manufacturer is HUAWEI. It invokes the static
        // getOsBrand reflectively, and any failure leaves isHarmony false.
        if ("HUAWEI".equals(Build.MANUFACTURER)) {
            try {
                Class buildExClass = Class.forName("com.huawei.system.BuildEx");
                Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
                isHarmony = "harmony".equals(osBrand);
            } catch (Exception e) {
            }
        }

        if (ChaosCore.getInstance().isPluginProcess()) {
            // In a 32-bit plugin process on Lollipop or later, drops every entry containing
            // arm64-v8a or x86_64 from Build.SUPPORTED_ABIS and empties SUPPORTED_64_BIT_ABIS.
            // Code reading Build then sees a 32-bit-only device. Example: {arm64-v8a, armeabi-v7a,
            // armeabi} becomes {armeabi-v7a, armeabi}.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !is64BitProcess) {
                try {
                    ReflectUtils buildRef = ReflectUtils.on(Build.class);
                    String[] supportedAbis = Build.SUPPORTED_ABIS;
                    final List<String> newAbis = new ArrayList<>();
                    if (supportedAbis != null) {
                        for (String supportedAbi : supportedAbis) {
                            if (supportedAbi.contains("arm64-v8a") || supportedAbi.contains("x86_64")) {
                                //排除64位
                            } else {
                                newAbis.add(supportedAbi);
                            }
                        }
                        buildRef.set("SUPPORTED_ABIS", newAbis.toArray(new String[0]));
                    }
                    buildRef.set("SUPPORTED_64_BIT_ABIS", new String[]{});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads Build.SUPPORTED_64_BIT_ABIS, so in a 32-bit plugin process after init's rewrite this
     * returns false even on 64-bit hardware.
     */
    public static boolean is64BitDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        String[] supportedAbis = Build.SUPPORTED_64_BIT_ABIS;
        if (supportedAbis.length <= 0) {
            return false;
        }
        return true;
    }

    public static boolean isArt() {
        // ART reports a java.vm.version starting with "2", while Dalvik reports "1.x".
        return System.getProperty("java.vm.version").startsWith("2");
    }

    /**
     * 是否是64位进程
     */
    public static boolean isRun64BitProcess() {
        return is64BitProcess;
    }

    /**
     * 包名
     */
    public static String sPackageName;
    /**
     * 进程名
     */
    public static String sProcessName;

    public static boolean isRunInBitAssistant(int type) {
        // Type 1 matches a 64-bit process and type 0 a 32-bit one; any other value returns false.
        if (is64BitProcess && type == 1) {
            return true;
        } else if (!is64BitProcess && type == 0) {
            return true;
        }
        return false;
    }


    /**
     * Resolves the final process name through TaskUtils, then sets argv0 and the DDM app name
     * (passing 0 as the extra argument from JB MR1 on) so process listings and debuggers show that
     * name. Each reflective call is skipped when its reference is unavailable.
     */
    public static void setupRuntime(String processName, String pkgName) {
        sPackageName = pkgName;
        sProcessName = TaskUtils.resolveProcessName(processName, pkgName);
        RefMethodStatic<Void> setArgV0 = ref.android.os.Process.setArgV0;
        if (setArgV0 != null) {
            setArgV0.invoke(sProcessName);
        }
        if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            {
                RefMethodStatic<Void> setAppName = DdmHandleAppNameJBMR1.setAppName;
                if (setAppName != null) {
                    setAppName.invoke(sProcessName, 0);
                }
            }
        } else {
            {
                RefMethodStatic<Void> setAppName = DdmHandleAppName.setAppName;
                if (setAppName != null) {
                    setAppName.invoke(sProcessName);
                }
            }
        }
    }
}

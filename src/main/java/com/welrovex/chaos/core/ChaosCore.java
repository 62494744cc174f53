/*
 * Acts as the process-wide entry point of the virtual environment through one eagerly created
 * instance. Most queries go to the plugin manager service, obtained through ServiceProxy, and to
 * PackageManagerProxy. Host state is read from ChaosRuntime's statics. initialize must run on the
 * main thread: it fills ChaosRuntime before hooks and stubs are set up, then opens initCondition
 * for waiting threads. Install checks, plugin resources, and the recent-task and process lists
 * combine real system results with those from the plugin manager or the 32/64-bit bridges.
 */
package com.welrovex.chaos.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StrictMode;

import com.welrovex.chaos.assist.ProcessBridge32;
import com.welrovex.chaos.assist.ProcessBridge64;
import com.welrovex.chaos.assist.stub.StubInitializer;
import com.welrovex.chaos.helper.compat.ActivityCompatFixer;
import com.welrovex.chaos.helper.compat.PackageCompat;
import com.welrovex.chaos.host.IDkplatDevicePluginManager;
import com.welrovex.chaos.host.IPluginManager;
import com.welrovex.chaos.host.pm.VPackageRegistry;
import com.welrovex.chaos.parcel.InstallResult;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;
import com.welrovex.chaos.plugin.account.ServiceProxy;
import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaosapp.application.BLYApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ref.android.app.ActivityThread;

/**
 * CHAOS 内核类
 */

public final class ChaosCore {

    private static ChaosCore INSTANCE;
    /**
     * isIoRedirectEnabled always returns false for the packages listed here, matching them against
     * ChaosRuntime.sPackageName.
     */
    static Set<String> excludedPackages;

    static {
        INSTANCE = new ChaosCore();
        excludedPackages = new HashSet<>();

        excludedPackages.add("com.youxinyun.chat");

        excludedPackages.add("com.fenbi.android.zenglish");

        excludedPackages.add("com.tencent.tmgp.harrypotter");

        excludedPackages.add("com.xxhl.yunplus");

    }

    /**
     * Installs or reinstalls pkg into the plugin manager only when it exists on the real system
     * and the plugin copy is missing or stale. Example: system versionCode 120 against plugin
     * versionCode 118 triggers a reinstall. Equal versions but plugin sdkInt 29 against
     * ChaosRuntime.SDK_INT 30 also triggers one. Every failure is swallowed, so callers get no
     * signal.
     */
    public static void installHiddenApp(final String pkg) {
        try {
            PackageInfo systemPackageInfo = null;
            try {
                systemPackageInfo = ChaosCore.getInstance().getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
            } catch (Exception e) {
            }

            // The package is not on the real system (the lookup threw or returned nothing), so
            // there is nothing to install from.
            if (systemPackageInfo == null) {
                return;
            }
            PluginInfo pluginInfo = ChaosCore.getInstance().getPluginInfo2(pkg);
            boolean isInstall = false;
            if (pluginInfo != null) {
                if (pluginInfo.versionCode != systemPackageInfo.versionCode) {
                    isInstall = true;
                } else if (pluginInfo.sdkInt != ChaosRuntime.SDK_INT) {
                    isInstall = true;
                } else if ("com.tencent.mm".equals(pluginInfo.packageName) && pluginInfo.abi != PackageCompat.getAbi(systemPackageInfo)) {
                    isInstall = true;
                }
            } else {
                isInstall = true;
            }

            if (isInstall) {
                try {
                    ChaosCore.getInstance().installPlugin2(pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private final int uid = android.os.Process.myUid();
    private Integer userId = null;
    /**
     * initialize opens this once and then sets it to null, so getInitCondition returns null after
     * initialization has finished.
     */
    private ConditionVariable initCondition = new ConditionVariable();


    /**
     * Caches only positive answers for isPluginInstalled2. uninstallPlugin removes entries, while
     * installPlugin2 adds none until isPluginInstalled2 queries the service.
     */
    Set<String> installedPluginCache = new HashSet<>();


    /**
     * Reflectively reads the ActivityThread's mActivities map for token's record and returns its
     * activity, or null for an unknown token. This relies on ChaosRuntime.activityThread having
     * been set by init.
     */
    public static Activity getActivityByToken(IBinder token) {
        Object rec = ActivityThread.mActivities.get(ChaosRuntime.activityThread).get(token);
        if (rec != null) {
            return ActivityThread.ActivityClientRecord.activity.get(rec);
        }
        return null;
    }

    public static ChaosCore getInstance() {
        return INSTANCE;
    }

    public int getUid() {
        return uid;
    }

    public ActivityInfo getActivityInfo(ComponentName componentName) {
        return PackageManagerProxy.getInstance().getActivityInfo2(componentName, 0);
    }


    /**
     * Resolves the activity that will actually run and rewrites intent to match. An implicit
     * intent gets an explicit class name from resolveIntent2. An alias, one with a non-null
     * targetActivity, is replaced by its target in both the result and the intent's component.
     * Returns null when nothing matches.
     */
    public ActivityInfo resolveActivityInfo(Intent intent) {
        ActivityInfo activityInfo = null;
        if (intent.getComponent() == null) {
            ResolveInfo resolveInfo = PackageManagerProxy.getInstance().resolveIntent2(intent, intent.getType(), 0);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                activityInfo = resolveInfo.activityInfo;
                intent.setClassName(activityInfo.packageName, activityInfo.name);
            }
        } else {
            activityInfo = this.getActivityInfo(intent.getComponent());
        }

        // Example: alias com.a/.Launcher with targetActivity com.a.MainActivity returns
        // MainActivity's info and sets the intent's component to it.
        if (activityInfo != null && activityInfo.targetActivity != null) {
            ComponentName targetComponent = new ComponentName(activityInfo.packageName, activityInfo.targetActivity);
            activityInfo = PackageManagerProxy.getInstance().getActivityInfo2(targetComponent, 0);
            intent.setComponent(targetComponent);
        }

        return activityInfo;
    }

    /**
     * Returns null when resolution fails; unlike resolveActivityInfo, this never modifies the
     * intent.
     */
    public ServiceInfo resolveServiceInfo(Intent intent) {
        ResolveInfo resolveInfo = PackageManagerProxy.getInstance().resolveService2(intent, intent.getType(), 0);
        return resolveInfo != null ? resolveInfo.serviceInfo : null;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setCrashHandler2(CrashHandler crashHandler) {
        PluginImpl.get().setCrashHandler(crashHandler);
    }

    public void setVip(boolean vip) {
        try {
            getPluginManager().setIsVip(vip);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void killSelf() {
        Intent selfKill = new Intent("com.welrovex.chaosapp.KILL_SELF");
        // Limiting the broadcast to the host package means receivers in other apps never get this
        // action.
        selfKill.setPackage(getHostPackageName());
        getContext().sendBroadcast(selfKill);
    }

    public boolean uninstallPlugin(String pkg) {
        // The cache entry is dropped before the remote call, so a later isPluginInstalled2 asks
        // the service again even if the uninstall fails.
        installedPluginCache.remove(pkg);
        try {
            return getPluginManager().unInstallPlugin(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Integer getUserId() {
        // Falls back to the process uid until setUserId has supplied an explicit id.
        return userId != null ? userId : uid;
    }

    public Context getContext() {
        return ChaosRuntime.sContext;
    }

    public IDkplatDevicePluginManager getDevicePluginManager() {
        // Always returns null while BLYApplication.PROXY_CHECK_PKG is set, so callers must handle
        // null.
        if (BLYApplication.PROXY_CHECK_PKG != null) {
            return null;
        }
        return ServiceProxy.getInterface(IDkplatDevicePluginManager.class);
    }

    public String getHostPackageName() {
        return ChaosRuntime.sHostPackageName;
    }

    public ConditionVariable getInitCondition() {
        return initCondition;
    }

    public PackageManager getPackageManager() {
        return ChaosRuntime.sPM;
    }

    public PluginInfo getPluginInfo2(String pkg) {
        try {
            return getPluginManager().getPluginInfo(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts from the real ActivityManager list. Once VPackageRegistry is fully loaded, it appends
     * tasks from the bridge chosen by ChaosRuntime.is64BitProcess; a null bridge result adds
     * nothing. Entries are not de-duplicated, so the combined size can exceed maxNum.
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags){
        //基版
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RecentTaskInfo> list = new ArrayList<>(am.getRecentTasks(maxNum, flags));
        //位助手版
        if (!VPackageRegistry.isFullyLoaded()){
            return list;
        }

        if (!ChaosRuntime.is64BitProcess) {
            //32bit
            List<ActivityManager.RecentTaskInfo> recentTasks32 = ProcessBridge32.getRecentTasks(maxNum, flags);
            if (recentTasks32 != null) {
                list.addAll(recentTasks32);
            }
        } else {
            //64bit
            List<ActivityManager.RecentTaskInfo> recentTasks64 = ProcessBridge64.getRecentTasks(maxNum, flags);
            if (recentTasks64 != null) {
                list.addAll(recentTasks64);
            }
        }
        return list;
    }

    /**
     * Builds a Resources object over the plugin's APK path, using a reflectively created
     * AssetManager and the host's display metrics and configuration. Returns null when the plugin
     * manager has no info for pkg.
     */
    public Resources getPluginResources(String pkg) {
        PluginInfo info = getPluginInfo2(pkg);
        if (info != null) {
            AssetManager assetManager = ref.android.content.res.AssetManager.ctor.newInstance();
            ref.android.content.res.AssetManager.addAssetPath.invoke(assetManager, info.getApkPath());
            Resources hostRes = getContext().getResources();
            return new Resources(assetManager, hostRes.getDisplayMetrics(), hostRes.getConfiguration());
        }
        return null;
    }

    /**
     * Follows the same merging rule as getRecentTasks: real processes first, then bridge entries
     * once the registry is fully loaded.
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        //基版
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>(am.getRunningAppProcesses());
        //位助手版
        if (!VPackageRegistry.isFullyLoaded()){
            return list;
        }
        if (ChaosRuntime.is64BitProcess) {
            List<ActivityManager.RunningAppProcessInfo> processes64 = ProcessBridge64.getRunningAppProcesses();
            if (processes64 != null) {
                list.addAll(processes64);
            }
        } else {
            List<ActivityManager.RunningAppProcessInfo> processes32 = ProcessBridge32.getRunningAppProcesses();
            if (processes32 != null) {
                list.addAll(processes32);
            }
        }
        return list;
    }

    public IPluginManager getPluginManager() {
        return ServiceProxy.getInterface(IPluginManager.class);
    }


    public int getHostTargetSdkVersion() {
        return ChaosRuntime.sHostTargetSdkVersion;
    }

    /**
     * ChaosRuntime.init must come first, because getContext, used by ActivityCompatFixer below,
     * returns the sContext that init sets. initCondition opens only after hooks, compat fixes and
     * stubs are in place. Throws NameNotFoundException from init's host package lookup.
     */
    public void initialize(Context context) throws PackageManager.NameNotFoundException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("系初始化方法只能在当前进程的主线程中执行!");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Permits everything for StrictMode on this thread from O onward, so the setup steps
            // below raise no thread-policy violations on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ChaosRuntime.init(context);
        HookFactory.getInstance().setup();
        ActivityCompatFixer.apply(getContext());

        StubInitializer.start();

        // The null check makes a second initialize call skip the open instead of failing on a null
        // field.
        if (initCondition != null) {
            initCondition.open();
            initCondition = null;
        }
    }

    public InstallResult installPlugin2(String pkg) {
        InstallResult installResult = null;
        try {
            installResult = getPluginManager().installPlugin(pkg);
        } catch (Exception e) {
            // Any exception goes to ChaosRuntime.crash, which kills a plugin process and throws a
            // RuntimeException elsewhere, so no InstallResult is ever returned on failure.
            return ChaosRuntime.crash(new RemoteException(e.getMessage()));
        }
        return installResult;
    }

    /**
     * True only when the 32-bit support stub package is installed on the real system.
     */
    public boolean has32BitStub() {
        return isPackageInstalled(StubManifest.STUB_32BIT_SUPPORT_PKG);
    }

    /**
     * True only when the 64-bit support stub package is installed on the real system.
     */
    public boolean has64BitStub() {
        return isPackageInstalled(StubManifest.STUB_64BIT_SUPPORT_PKG);
    }


    public boolean isApplicationBound2() {
        return PluginImpl.get().isApplicationBound();
    }


    public boolean isHostProcess() {
        return ProcessType.Host == ChaosRuntime.sProcessType;
    }

    /**
     * Excluded packages short-circuit to false, and any failure, including a remote error, also
     * yields false.
     */
    public boolean isIoRedirectEnabled() {
        try {
            if (excludedPackages.contains(ChaosRuntime.sPackageName)) {
                return false;
            }
            return getPluginManager().isIoRedirectNewPolicy();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean isMainProcess() {
        return ProcessType.Main == ChaosRuntime.sProcessType;
    }

    public boolean isPackageInstalled(String pkg) {
        boolean installed = false;

        try {
            // getApplicationInfo throws NameNotFoundException for a missing package rather than
            // returning null, so the catch below produces the false case.
            if (this.getPackageManager().getApplicationInfo(pkg, 0) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Only true results are cached; false results are re-queried on every call, and an exception
     * yields false.
     */
    public boolean isPluginInstalled2(String pkg) {
        boolean result = false;
        try {
            if (installedPluginCache.contains(pkg)) {
                return true;
            }
            result = getPluginManager().isPluginInstalled(pkg);
            if (result) {
                installedPluginCache.add(pkg);
            }
        } catch (Exception e) {
        }
        return result;
    }


    public boolean isPluginProcess() {
        return ProcessType.Plugin == ChaosRuntime.sProcessType;
    }
}

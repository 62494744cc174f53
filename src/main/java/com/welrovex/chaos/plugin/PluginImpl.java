package com.welrovex.chaos.plugin;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.CrashHandler;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;
import com.welrovex.chaos.plugin.stub.StubStaticReceiver;
import com.welrovex.chaos.plugin.stub.service.CServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.app.ActivityThread;
import ref.android.app.LoadedApk;
import ref.android.content.res.CompatibilityInfo;

/**
 * This process's side of the engine: it holds the process record the host gave in initProcess,
 * binds the plugin's application (LoadedApk and Application made from the plugin's
 * ApplicationInfo) and answers the host's calls through IPlugin.
 */
public class PluginImpl extends IPlugin.Stub {
    private static final PluginImpl INSTANCE = new PluginImpl();

    private IBinder mProcessRecord;
    private int mCPid;
    private String mPluginProcessName;
    private String mPluginPackage;
    private Application mPluginApplication;
    private CrashHandler mCrashHandler;
    private final Map<String, IInterface> mProviders = new HashMap<>();

    public static PluginImpl get() {
        return INSTANCE;
    }

    public void initProcess(IBinder processRecord, int cpid) {
        mProcessRecord = processRecord;
        mCPid = cpid;
    }

    @Override
    public IBinder getProcessRecord() {
        return mProcessRecord;
    }

    public int getCPid() {
        return mCPid;
    }

    public void setPluginProcessName(String processName) {
        mPluginProcessName = processName;
    }

    public String getPluginProcessName() {
        return mPluginProcessName;
    }

    public String getPluginPackage() {
        return mPluginPackage;
    }

    public Application getPluginApplication() {
        return mPluginApplication;
    }

    public ClassLoader getPluginClassLoader() {
        return mPluginApplication != null ? mPluginApplication.getClassLoader() : null;
    }

    public String getPluginAppName() {
        if (mPluginApplication == null) {
            return ChaosRuntime.APPLICATION_NAME;
        }
        return String.valueOf(mPluginApplication.getApplicationInfo().loadLabel(mPluginApplication.getPackageManager()));
    }

    public boolean isApplicationBound() {
        return mPluginApplication != null;
    }

    public boolean isEnvironmentPrepared() {
        return mProcessRecord != null && isApplicationBound();
    }

    public void setCrashHandler(CrashHandler crashHandler) {
        mCrashHandler = crashHandler;
    }

    /**
     * Binds the plugin application on the main thread; a caller on another thread waits for it.
     */
    public void bindApplication(final String packageName, final String processName) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindApplicationNoCheck(packageName, processName);
            return;
        }
        final ConditionVariable done = new ConditionVariable();
        ChaosRuntime.sUIHandler.post(new Runnable() {
            @Override
            public void run() {
                bindApplicationNoCheck(packageName, processName);
                done.open();
            }
        });
        done.block();
    }

    private synchronized void bindApplicationNoCheck(String packageName, String processName) {
        if (mPluginApplication != null) {
            return;
        }
        if (processName == null) {
            processName = packageName;
        }
        ApplicationInfo info = PackageManagerProxy.getInstance().getApplicationInfo2(packageName, 0);
        if (info == null) {
            throw new IllegalStateException("plugin not installed: " + packageName);
        }
        mPluginPackage = packageName;
        mPluginProcessName = processName;
        ChaosRuntime.setupRuntime(processName, packageName);

        Object activityThread = ChaosRuntime.activityThread;
        Object loadedApk = ActivityThread.getPackageInfoNoCheck.invoke(activityThread, info,
                CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO.get());
        Application app = LoadedApk.makeApplication.invoke(loadedApk, false, null);
        if (app == null) {
            throw new IllegalStateException("cannot create the application of " + packageName);
        }
        mPluginApplication = app;
        ActivityThread.mInitialApplication.set(activityThread, app);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (mCrashHandler != null) {
                    mCrashHandler.handleCrash(t, e);
                }
            }
        });
        StubStaticReceiver.get().registerStaticReceiver(processName, app, info);
        AppInstrumentation.getDefault().ensureInstrumentation(true);
        Instrumentation instrumentation = ActivityThread.mInstrumentation.get(activityThread);
        instrumentation.callApplicationOnCreate(app);
    }

    public Context createPackageContext(String packageName) {
        if (mPluginApplication != null && packageName.equals(mPluginPackage)) {
            return mPluginApplication;
        }
        try {
            return ChaosCore.getInstance().getContext().createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs a static receiver of the plugin on the main thread. A receiver that did not call
     * goAsync is finished through the host as soon as onReceive returns.
     */
    public void scheduleReceiver(final String processName, final ComponentName component, final Intent intent,
                                 final BroadcastReceiver.PendingResult pendingResult) {
        ChaosRuntime.sUIHandler.post(new Runnable() {
            @Override
            public void run() {
                IBinder token = ref.android.content.BroadcastReceiver.PendingResult.mToken.get(pendingResult);
                try {
                    bindApplication(component.getPackageName(), processName);
                    ClassLoader cl = getPluginClassLoader();
                    BroadcastReceiver receiver = (BroadcastReceiver) cl.loadClass(component.getClassName()).newInstance();
                    ref.android.content.BroadcastReceiver.setPendingResult.invoke(receiver, pendingResult);
                    intent.setExtrasClassLoader(cl);
                    receiver.onReceive(mPluginApplication.getBaseContext(), intent);
                    if (receiver.getPendingResult() == null) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ActivityManagerProxy.getInstance().broadcastFinish2(token);
            }
        });
    }

    @Override
    public IBinder getAppThread() {
        return ActivityThread.getApplicationThread.invoke(ChaosRuntime.activityThread);
    }

    /** Creates the plugin's provider in this process once per authority and returns its binder. */
    @Override
    public IBinder acquireProviderClient(ProviderInfo info) {
        synchronized (mProviders) {
            IInterface provider = mProviders.get(info.authority);
            if (provider == null) {
                try {
                    bindApplication(info.packageName, info.processName);
                    android.content.ContentProvider p = (android.content.ContentProvider)
                            getPluginClassLoader().loadClass(info.name).newInstance();
                    p.attachInfo(mPluginApplication, info);
                    provider = ref.android.content.ContentProvider.getIContentProvider.invoke(p);
                    mProviders.put(info.authority, provider);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return provider != null ? provider.asBinder() : null;
        }
    }

    @Override
    public void addServiceConnection(IPlugin from, IBinder token, ComponentName component) {
        CServiceManager.get().addServiceConnection(component, from, token);
    }

    @Override
    public void removeServiceConnection(IPlugin from, IBinder token) {
        CServiceManager.get().removeServiceConnection(from, token);
    }

    @Override
    public boolean finishReceiver(IBinder token) {
        return StubStaticReceiver.get().broadcastFinish(token);
    }

    @Override
    public List<ActivityManager.RunningServiceInfo> allRunningServices() {
        return CServiceManager.get().getRunningServiceInfo();
    }

    @Override
    public void preBindApplication(final String packageName, final String processName) {
        ChaosRuntime.sUIHandler.post(new Runnable() {
            @Override
            public void run() {
                bindApplication(packageName, processName);
            }
        });
    }

    /** Stops the service; startId is the caller's start id (stopSelf(startId)), -1 stops it at once. */
    @Override
    public boolean stopService(ComponentName component, int startId) {
        return CServiceManager.get().stopService(component, startId);
    }
}

/*
 * Intercepts calls that a plugin or host process makes to the system activity manager, and
 * rewrites, reroutes or answers them so that plugin apps behave as installed packages. The
 * constructor wraps the current default IActivityManager in a HookContainer. registerHookMethods
 * attaches one MethodHook per remote method name through addHookMethods, and hook() then swaps the
 * proxy into the framework singleton and the ServiceManager cache. On each call, a nested hook
 * checks isEnabled for the current process kind. It then either puts the host package in place of
 * calling-package arguments, swaps plugin intents and authorities for stub ones, or asks
 * ActivityManagerProxy, PackageManagerProxy and CServiceManager about plugin state. Several hooks
 * share records through ActivityManagerProxy: senders stored by GetIntentSender are read back by
 * GetPackageForIntentSender and GetUidForIntentSender and dropped by CancelIntentSender.
 */
package com.welrovex.chaos.plugin.hook.android.am;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.constants.IntentActionPrefixes;
import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.CallerIdentity;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.HookFactory;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.helper.compat.ParceledListCompat;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.helper.utils.BitmapUtils;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.helper.utils.SensitiveProvider;
import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaos.helper.utils.UidPolicy;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.BroadcastIntentData;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.IntentSenderExtData;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.bridge.PluginBridge;
import com.welrovex.chaos.plugin.hook.base.ArgClearHook;
import com.welrovex.chaos.plugin.hook.base.ArgFilterHook;
import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.HookContainer;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.PluginHook;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;
import com.welrovex.chaos.plugin.activity.ActivityClientHook;
import com.welrovex.chaos.plugin.provider.ProviderProxyFactory;
import com.welrovex.chaos.plugin.hooks.util.MethodArgs;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.NotificationManagerProxy;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;
import com.welrovex.chaos.plugin.account.ServiceProxy;
import com.welrovex.chaos.plugin.stub.ChooserActivity;
import com.welrovex.chaos.plugin.stub.StubFileProvider;
import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaos.plugin.stub.service.CService;
import com.welrovex.chaos.plugin.stub.service.CServiceManager;
import com.welrovex.chaos.plugin.stub.service.IServiceConnectionProxy;
import com.welrovex.chaosapp.application.BLYApplication;
import com.welrovex.dkplat.TipFixPluginActivity;
import com.welrovex.dkplat.TipInstallPluginActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityManagerOreo;
import ref.android.app.IActivityManager;
import ref.android.app.LoadedApk;
import ref.android.content.ContentProviderHolderOreo;
import ref.android.content.IIntentReceiverJB;
import ref.android.content.IntentSender;
import ref.android.content.pm.ParceledListSlice;
import ref.android.content.pm.UserInfo;
import ref.android.os.ServiceManager;
import ref.android.util.Singleton;

/**
 * The container is built from ActivityManagerNative.getDefault at the moment of construction. If
 * the framework default is replaced afterwards, the proxy still wraps the older object, and
 * isHookFailed reports the mismatch.
 */
public class ActivityManagerStub extends BaseHook<HookContainer<IInterface>> {

    /**
     * Plugin packages for which GetRunningAppProcesses keeps the process name reported by the
     * system rather than the plugin process name. It is compared with getPluginPackage(), and it
     * is filled once by the static block below.
     */
    static Set<String> sSkipProcessPackages = new HashSet<>();

    static {
        sSkipProcessPackages.add("com.game.moshenheji");
    }

    public ActivityManagerStub() {
        // The binder name "activity" is the same key that hook() later uses for its ServiceManager
        // cache entry.
        super(new HookContainer<>(ActivityManagerNative.getDefault.invoke(), "activity"));
    }

    /**
     * Registers the hooks by remote method name. The first block is added only when ChaosCore says
     * this is a plugin process. Everything after it is added in every process and relies on each
     * hook's isEnabled to decide whether it acts. Version checks gate names that only exist on
     * newer platforms: getIntentSenderWithSourceToken from Q, and the feature-id variants of
     * intent senders, receivers and broadcasts from R.
     */
    public static void addHookMethods(BaseHook activityManagerStub, boolean is64bit) {
        if (ChaosCore.getInstance().isPluginProcess()) {
            // In a plugin process, these permission, uid-observer, configuration and
            // background-state calls are handled by ConstantResultHook instances built with the
            // shown values, or by argument-rewriting hooks, rather than reaching the system as the
            // app sent them.
            activityManagerStub.addNamedHook("checkPermissionWithToken", new ConstantResultHook(0));
            activityManagerStub.addNamedHook("isAllowActiveInBackGround", new ConstantResultHook(Boolean.TRUE));
            activityManagerStub.addNamedHook("grantUriPermission", new GrantUriPermission());
            activityManagerStub.addHook(new ConstantResultHook("registerUidObserver", 0));
            activityManagerStub.addHook(new ConstantResultHook("unregisterUidObserver", 0));
            activityManagerStub.addHook(new ArgFilterHook("getAppStartMode"));
            activityManagerStub.addNamedHook("updateConfiguration", new ConstantResultHook(0));
            activityManagerStub.addNamedHook("setAppLockedVerifying", new ArgSanitizeHook());
            activityManagerStub.addNamedHook("reportJunkFromApp", new ArgSanitizeHook());
            // checkUriPermission normally gets the constant 0 this hook was built with. The
            // exception is a URI whose authority is listed in SensitiveProvider.AUTHORITIES: that
            // call goes to the real system method, so the true grant state comes back.
            activityManagerStub.addNamedHook("checkUriPermission", new ConstantResultHook(0) {
                @Override
                public Object invokeOriginal(Object who, Method method, Object... args) {
                    try {
                        Uri uri = (Uri) args[0];
                        if (uri != null) {
                            String authority = uri.getAuthority();
                            if (SensitiveProvider.AUTHORITIES.contains(authority)) {
                                return method.invoke(who, args);
                            }
                        }
                        // A null URI, or any authority outside the sensitive set, falls back to
                        // the constant answer of the ConstantResultHook base.
                        return super.invokeOriginal(who, method, args);
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                }

                // Throws the given Throwable through the generic type T, so a checked exception
                // can leave a method that declares none. It never returns; the RuntimeException
                // return type only lets callers write "throw sneakyThrow(t)". A failure inside the
                // target method arrives here as the InvocationTargetException that reflection
                // wraps it in. The same helper is copied into many hooks below.
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            });
            activityManagerStub.addNamedHook("getMyMemoryState", new GetMyMemoryState());
            activityManagerStub.addNamedHook("getTaskForActivity", new GetTaskForActivity());
            activityManagerStub.addNamedHook("getUidForIntentSender", new GetUidForIntentSender());
            activityManagerStub.addNamedHook("isBackgroundRestricted", new ArgSanitizeHook());
            activityManagerStub.addNamedHook("handleApplicationWtf", new ConstantResultHook(Boolean.FALSE));
        }
        // The classes registered from here on mostly limit themselves through isEnabled, usually
        // to plugin processes. Classes that do not override isEnabled here, such as
        // GetRecentTasks, GetPackageForToken and KillBackgroundProcesses, take whatever MethodHook
        // itself decides.
        activityManagerStub.addNamedHook("getRecentTasks", new GetRecentTasks());
        activityManagerStub.addNamedHook("forceStopPackage", new ForceStopPackage());
        activityManagerStub.addNamedHook("crashApplication", new CrashApplication());
        activityManagerStub.addNamedHook("addPackageDependency", new AddPackageDependency());
        activityManagerStub.addNamedHook("getPackageForToken", new GetPackageForToken());
        activityManagerStub.addNamedHook("unbindService", new UnbindService());
        activityManagerStub.addNamedHook("getContentProviderExternal", new GetContentProviderExternal());
        activityManagerStub.addNamedHook("startVoiceActivity", new StartVoiceActivity());
        activityManagerStub.addNamedHook("unstableProviderDied", new UnstableProviderDied());
        activityManagerStub.addNamedHook("peekService", new PeekService());
        activityManagerStub.addNamedHook("getPackageAskScreenCompat", new GetPackageAskScreenCompat());
        activityManagerStub.addNamedHook("getIntentSender", new GetIntentSender());
        activityManagerStub.addNamedHook("cancelIntentSender", new CancelIntentSender());
        activityManagerStub.addNamedHook("startActivity", new StartActivity());
        activityManagerStub.addNamedHook("startActivities", new StartActivities());
        activityManagerStub.addNamedHook("finishActivity", new FinishActivity());
        activityManagerStub.addNamedHook("getCallingPackage", new GetCallingPackage());
        activityManagerStub.addNamedHook("getPackageForIntentSender", new GetPackageForIntentSender());
        activityManagerStub.addNamedHook("getServices", new GetServices());
        activityManagerStub.addNamedHook("grantUriPermissionFromOwner", new GrantUriPermissionFromOwner());
        activityManagerStub.addNamedHook("setServiceForeground", new SetServiceForeground());
        activityManagerStub.addNamedHook("updateDeviceOwner", new UpdateDeviceOwner());
        activityManagerStub.addNamedHook("getIntentForIntentSender", new GetIntentForIntentSender());
        activityManagerStub.addNamedHook("bindService", new BindService());
        activityManagerStub.addNamedHook("startService", new StartService());
        activityManagerStub.addNamedHook("startActivityAndWait", new StartActivityAndWait());
        activityManagerStub.addNamedHook("getRunningAppProcesses", new GetRunningAppProcesses());
        activityManagerStub.addNamedHook("setPackageAskScreenCompat", new SetPackageAskScreenCompat());
        activityManagerStub.addNamedHook("getCallingActivity", new GetCallingActivity());
        activityManagerStub.addNamedHook("startActivityAsUser", new StartActivityAsUser());
        activityManagerStub.addNamedHook("checkPermission", new CheckPermission());
        activityManagerStub.addNamedHook("startActivityAsCaller", new StartActivityAsCaller());
        activityManagerStub.addNamedHook("handleIncomingUser", new HandleIncomingUser());
        activityManagerStub.addNamedHook("getTasks", new GetTasks());
        activityManagerStub.addNamedHook("getPersistedUriPermissions", new GetPersistedUriPermissions());
        activityManagerStub.addNamedHook("registerReceiver", new RegisterReceiver());
        activityManagerStub.addNamedHook("stopService", new StopService());
        activityManagerStub.addNamedHook("getContentProvider", new GetContentProvider());
        activityManagerStub.addNamedHook("setTaskDescription", new SetTaskDescription());
        activityManagerStub.addNamedHook("stopServiceToken", new StopServiceToken());
        activityManagerStub.addNamedHook("startActivityWithConfig", new StartActivityWithConfig());
        activityManagerStub.addNamedHook("StartNextMatchingActivity", new StartNextMatchingActivity());
        activityManagerStub.addNamedHook("broadcastIntent", new BroadcastIntent());
        activityManagerStub.addNamedHook("getActivityClassForToken", new GetActivityClassForToken());
        activityManagerStub.addNamedHook("checkGrantUriPermission", new CheckGrantUriPermission());
        activityManagerStub.addNamedHook("getPackageScreenCompatMode", new GetPackageScreenCompatMode());
        activityManagerStub.addNamedHook("killBackgroundProcesses", new KillBackgroundProcesses());
        activityManagerStub.addNamedHook("bindIsolatedService", new BindIsolatedService());
        // From 34 on, ContextImpl binds through bindServiceInstance, with bindIsolatedService's arguments.
        activityManagerStub.addNamedHook("bindServiceInstance", new BindIsolatedService());
        activityManagerStub.addNamedHook("getCurrentUser", new GetCurrentUser());
        // getAppTasks gets an ArgSanitizeHook that turns itself on only in a plugin process, even
        // though it is registered in every process.
        activityManagerStub.addNamedHook("getAppTasks", new ArgSanitizeHook() {
            @Override
            public boolean isEnabled() {
                return isPluginProcess();
            }
        });
        activityManagerStub.addNamedHook("startActivityIntentSender", new StartActivityIntentSender());
        activityManagerStub.addNamedHook("sendIntentSender", new SendIntentSender());
        activityManagerStub.addNamedHook("checkAIDInternal", new ArgClearHook());
        // ChaosRuntime.SDK_INT is the version source here. This name is only registered from Q,
        // where the source-token variant of getIntentSender exists.
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.Q) {
            activityManagerStub.addNamedHook("getIntentSenderWithSourceToken", new GetIntentSenderWithSourceToken());
        }
        // From R, the feature-id forms of intent-sender, receiver and broadcast calls are hooked
        // by subclasses. Those subclasses shift or inherit the argument layouts of the older
        // hooks.
        if (BuildCompat.isR()) {
            activityManagerStub.addNamedHook("getIntentSenderWithFeature", new GetIntentSenderWithFeature());
            activityManagerStub.addNamedHook("registerReceiverWithFeature", new RegisterReceiverWithFeature());
            activityManagerStub.addNamedHook("broadcastIntentWithFeature", new BroadcastIntentWithFeature());
            activityManagerStub.addNamedHook("isTopActivityInFreeform", new ArgClearHook());
        }
        activityManagerStub.addNamedHook("enterPictureInPictureMode", new EnterPictureInPictureMode());
        activityManagerStub.addNamedHook("moveTaskToFront", new ArgClearHook());
        // Process exit history is always reported as empty. When the declared return type of the
        // method is a ParceledListSlice, the empty list is wrapped in one, so the caller's cast
        // and unparcelling still succeed.
        activityManagerStub.addNamedHook("getHistoricalProcessExitReasons", new MethodHook() {
            @Override
            public Object invokeOriginal(Object who, Method method, Object... args) {
                if (ParceledListCompat.returnsParceledListSlice(method)) {
                    return ParceledListCompat.createParceledListSlice(Collections.EMPTY_LIST);
                }
                return Collections.EMPTY_LIST;
            }
        });
        // getCurrentUserId and updateServiceGroup get ConstantResultHook values of 0 and null, in
        // every process kind.
        activityManagerStub.addNamedHook("getCurrentUserId", new ConstantResultHook(0));
        activityManagerStub.addNamedHook("updateServiceGroup", new ConstantResultHook(null));
    }

    /**
     * Reports the hook as lost when the activity manager the framework currently returns by
     * default is no longer the proxy held by this container, for example after the singleton was
     * replaced again.
     */
    @Override
    public boolean isHookFailed() {
        return ActivityManagerNative.getDefault.invoke() != getContainer().getProxy();
    }

    /**
     * Counts install-tip launches. startTipInstallPluginActivity returns early once the count
     * exceeds 3, so the tip is shown at most four times, for counts 0 through 3. The count is
     * static and never reset, so the limit lasts as long as this class stays loaded.
     */
    static int tipShownCount;

    /**
     * Starts the first tip screen from the core context with the plugin info as an extra.
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context. Unlike the install
     * tip, this one has no launch limit.
     */
    public static void startTipFixPluginActivity(PluginInfo pluginInfo) {
        Intent intent = new Intent(ChaosCore.getInstance().getContext(), TipFixPluginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pluginInfo", pluginInfo);
        ChaosCore.getInstance().getContext().startActivity(intent);
    }

    public static void startTipInstallPluginActivity(PluginInfo pluginInfo) {
        if (tipShownCount > 3) {
            return;
        }
        // The count goes up before startActivity, so a start that throws still uses up one of the
        // four showings.
        tipShownCount++;
        Intent intent = new Intent(ChaosCore.getInstance().getContext(), TipInstallPluginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pluginInfo", pluginInfo);
        ChaosCore.getInstance().getContext().startActivity(intent);
    }


    /**
     * Installs the proxy where framework code reads the activity manager. From Oreo it replaces
     * mInstance inside ActivityManager's IActivityManagerSingleton. Before Oreo, it replaces
     * ActivityManagerNative.gDefault directly when that field holds an IActivityManager, or the
     * mInstance of the Singleton it holds otherwise. If gDefault is neither type, no field is
     * replaced, but the cache entry below is still written.
     */
    @Override
    public void hook() {
        if (BuildCompat.isOreo()) {
            Object gDefaultValue = ActivityManagerOreo.IActivityManagerSingleton.get();
            Singleton.mInstance.set(gDefaultValue, getContainer().getProxy());
        } else if (ActivityManagerNative.gDefault.type() == IActivityManager.TYPE) {
            ActivityManagerNative.gDefault.set(getContainer().getProxy());
        } else if (ActivityManagerNative.gDefault.type() == Singleton.TYPE) {
            Object gDefaultValue = ActivityManagerNative.gDefault.get();
            Singleton.mInstance.set(gDefaultValue, getContainer().getProxy());
        }
        // A separate PluginHook over the raw base interface gets a copy of the hooks registered so
        // far. It is stored in ServiceManager's sCache map under "activity", so lookups by name
        // through that cache get the hooked object. Hooks added to the container after hook() has
        // run are missing from this copy.
        HookContainer<IInterface> pluginHook = new PluginHook(getContainer().getBaseInterface(), "activity");
        pluginHook.copyHooks(getContainer());
        ((Map) ServiceManager.sCache.get()).put("activity", pluginHook);
    }

    /**
     * Base registration runs first and the named hooks are added after it. A name registered in
     * both places ends up with whatever addHookMethods sets last.
     */
    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addHookMethods(this, false);
    }




    /**
     * Rewrites the system's process list so plugin processes show the plugin's process name, uid
     * and package list. Host and stub-support processes that are not plugin processes are hidden.
     */
    static class GetRunningAppProcesses extends MethodHook {
        /**
         * Shared across calls, and guarded by the synchronized invokeOriginal. It counts how many
         * plugin entries had their process-name replacement held back for the one special-cased
         * plugin package.
         */
        int retryCount = 0;

        /**
         * Entries are kept, removed or rewritten one by one. A failure while rewriting one entry
         * is printed and leaves that entry as it was, and the loop carries on with the rest.
         */
        @Override
        public synchronized Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                // Until PluginImpl reports the environment as prepared, the system list is
                // returned exactly as it came back.
                if (!PluginImpl.get().isEnvironmentPrepared()) {
                    return method.invoke(who, args);
                }
                List<ActivityManager.RunningAppProcessInfo> list = (List<ActivityManager.RunningAppProcessInfo>) method.invoke(who, args);
                if (list == null) {
                    return null;
                }
                // Copying into an ArrayList makes iterator.remove work whatever list type the
                // system returned, and keeps the removals out of the original list object.
                list = new ArrayList<>(list);
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = list.iterator();
                int callUser = CallerIdentity.getCallingUserId();
                while (iterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo next = iterator.next();
                    // Only entries whose uid equals getUserId() are examined; every other process
                    // is returned untouched.
                    if (next.uid != getUserId()) {
                        continue;
                    }
                    try {
                        // For a pid the proxy knows as a plugin app process, the entry is hidden
                        // when its uid belongs to another user. Otherwise it gets the plugin's
                        // name, uid and package list.
                        if (ActivityManagerProxy.getInstance().isAppPid2(next.pid)) {
                            // The plugin uid is looked up by pid. Its user id, from
                            // UserHandle.getUserId, must equal the caller's user id from
                            // CallerIdentity, otherwise the entry is removed. For example, a uid
                            // belonging to user 10, seen by a caller in user 0, is dropped.
                            int uid = ActivityManagerProxy.getInstance().getUidByPid2(next.pid);
                            if (callUser != UserHandle.getUserId(uid)) {
                                iterator.remove();
                                continue;
                            }
                            List<String> pkgList = ActivityManagerProxy.getInstance().getProcessPkgList2(next.pid);
                            String processName = ActivityManagerProxy.getInstance().getAppProcessName2(next.pid);
                            // The plugin process name replaces the system one unless the current
                            // plugin package is in sSkipProcessPackages. For one particular plugin
                            // package, the first four entries seen while retryCount is 0 to 3 keep
                            // the system name; from the fifth on, the name is replaced.
                            if (processName != null && !sSkipProcessPackages.contains(getPluginPackage())) {
                                if ("com.koudai.weidian.buyer".equals(getPluginPackage()) && retryCount < 4) {
                                    retryCount++;
                                } else {
                                    next.processName = processName;
                                }
                            }
                            // UidPolicy decides per plugin package whether the reported uid is
                            // this process's own uid, from Process.myUid, or the plugin uid looked
                            // up for the pid.
                            if (UidPolicy.useHostUid(getPluginPackage())) {
                                next.uid = android.os.Process.myUid();
                            } else {
                                next.uid = uid;
                            }
                            // The package list from ActivityManagerProxy is copied into the array
                            // form that RunningAppProcessInfo uses.
                            next.pkgList = pkgList.toArray(new String[pkgList.size()]);
                        } else {
                            // A pid that the proxy does not know as a plugin app, but whose name
                            // starts with the host package or one of the two stub-support package
                            // names, is hidden from the caller.
                            if (next.processName != null &&
                                    (next.processName.startsWith(getHostPackageName()) || next.processName.startsWith(StubManifest.STUB_32BIT_SUPPORT_PKG) || next.processName.startsWith(StubManifest.STUB_64BIT_SUPPORT_PKG))) {
                                iterator.remove();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return list;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Only active in a plugin process. Elsewhere, getRunningAppProcesses reaches the system
         * through whatever MethodHook does by default.
         */
        @Override
        public boolean isEnabled() {
            return ChaosCore.getInstance().isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getRunningAppProcesses";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Applies the same rewriting as BroadcastIntent to the R+ method. Its extra calling-feature
     * argument shifts each index by one: the intent is at 2, the resolved type at 3 and the
     * required permissions at 8.
     */
    private static class BroadcastIntentWithFeature extends BroadcastIntent {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                Intent intent = (Intent) args[2];
                String resolvedType = (String) args[3];
                // The resolved type is folded into the intent before conversion, so the stub
                // intent built by filterShortcutIntent carries the MIME type.
                intent.setDataAndType(intent.getData(), resolvedType);
                Intent shaded = filterShortcutIntent(intent);
                // Shortcut create, install and uninstall actions come back as null and are
                // dropped: the call returns 0 without reaching the system.
                if (shaded == null) {
                    return 0;
                }
                // A broadcast with this account-login action that is aimed at one fixed package is
                // retargeted to the host package of the bridge sender, but only when
                // ActivityManagerProxy reports a non-empty one.
                if ("com.usercenter.action.receiver.account_login".equals(shaded.getAction())) {
                    String selfPkg = ActivityManagerProxy.getInstance().getBridgeSenderHostPkg2();
                    if (StringUtils.isNotEmpty(selfPkg) && "com.oppo.usercenter".equals(shaded.getPackage())) {
                        shaded.setPackage(selfPkg);
                    }
                }
                args[2] = shaded;
                // Required receiver permissions are cleared, whether given as a single String or
                // as an array, so the stub broadcast is not restricted by them.
                if (args[8] instanceof String || args[8] instanceof String[]) {
                    args[8] = null;
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "broadcastIntentWithFeature";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Rewrites receiver registration so a plugin receiver listens for prefixed actions through a
     * proxy that restores the original intent on delivery. Filters carrying the static-receiver
     * marker category skip the prefixing and the proxy.
     */
    static class RegisterReceiver extends MethodHook {
        private static final int RECEIVER_ARG_INDEX;
        private static final int PERMISSION_ARG_INDEX;
        private static final int FILTER_ARG_INDEX;

        static {
            // Argument positions change with the signature. On S the receiver is at 4, the filter
            // at 5 and the permission at 6. On R they are at 3, 4 and 5; from
            // ICE_CREAM_SANDWICH_MR1 at 2, 3 and 4; on earlier releases at 1, 2 and 3. In every
            // case the filter is one place after the receiver and the permission two places after
            // it.
            RECEIVER_ARG_INDEX = BuildCompat.isS() ? 4 : (BuildCompat.isR()) ? 3 : (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? 2 : 1);
            PERMISSION_ARG_INDEX = BuildCompat.isS() ? 6 : (BuildCompat.isR() ? 5 : (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? 4 : 3));
            FILTER_ARG_INDEX = BuildCompat.isS() ? 5 : (BuildCompat.isR() ? 4 : (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? 3 : 2));
        }

        /**
         * One proxy per receiver binder, so registering the same receiver again reuses its proxy
         * and its filter. Weak keys let entries go once the binder is no longer referenced
         * elsewhere. The death recipient linked below also removes the entry when the binder dies.
         */
        private WeakHashMap<IBinder, IIntentReceiver> receiverCache = new WeakHashMap<>();

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstString(args);
                // The broadcast permission is always cleared before anything else, even when the
                // filter is null and the call goes straight through.
                args[PERMISSION_ARG_INDEX] = null;
                IntentFilter filter = (IntentFilter) args[FILTER_ARG_INDEX];
                if (filter == null) {
                    return method.invoke(who, args);
                }
                // The caller's filter is copied, and only the copy is changed and registered, so
                // the app's own IntentFilter keeps its original actions and categories.
                IntentFilter originFilter = new IntentFilter(filter);
                // The marker category is removed from the copy's mCategories list by reflection.
                // The copy is then registered with its actions unprefixed and the app's receiver
                // unwrapped.
                if (originFilter.hasCategory(ChaosIntentKeys.EXTRA_STATIC_RECEIVER)) {
                    ref.android.content.IntentFilter.mCategories.get(originFilter).remove(ChaosIntentKeys.EXTRA_STATIC_RECEIVER);
                    args[FILTER_ARG_INDEX] = originFilter;
                    return method.invoke(who, args);
                } else {
                    // Every action in the copy gets the prefix. The receiver proxy below strips it
                    // again, so the app sees its original action names.
                    IntentActionPrefixes.addPrefixToFilterActions(originFilter);
                    args[FILTER_ARG_INDEX] = originFilter;

                    // The length check guards older, shorter signatures. A receiver that is
                    // already an IIntentReceiverProxy is left as it is, so it is never wrapped
                    // twice.
                    if (args.length > RECEIVER_ARG_INDEX && args[RECEIVER_ARG_INDEX] instanceof IIntentReceiver) {
                        IInterface receiver = (IInterface) args[RECEIVER_ARG_INDEX];
                        if (!(receiver instanceof IIntentReceiverProxy)) {
                            final IBinder who2 = receiver.asBinder();
                            if (who2 != null) {
                                // When the receiver's binder dies, the recipient unlinks itself
                                // and drops the cached proxy, so a dead binder does not keep one.
                                who2.linkToDeath(new IBinder.DeathRecipient() {
                                    @Override
                                    public void binderDied() {
                                        who2.unlinkToDeath(this, 0);
                                        receiverCache.remove(who2);
                                    }
                                }, 0);
                                IIntentReceiver proxy = receiverCache.get(who2);
                                if (proxy == null) {
                                    proxy = new IIntentReceiverProxy(receiver, originFilter);
                                    receiverCache.put(who2, proxy);
                                }
                                try {
                                    // The receiver is the framework's InnerReceiver. Through its
                                    // weak mDispatcher, the proxy is written into the
                                    // ReceiverDispatcher's mIIntentReceiver, so later code that
                                    // takes the receiver from the dispatcher sees the proxy. The
                                    // argument is only swapped when the dispatcher is still
                                    // reachable. Otherwise the original receiver is registered
                                    // with the prefixed filter.
                                    WeakReference mDispatcher = LoadedApk.ReceiverDispatcher.InnerReceiver.mDispatcher.get(receiver);
                                    if (mDispatcher != null) {
                                        LoadedApk.ReceiverDispatcher.mIIntentReceiver.set(mDispatcher.get(), proxy);
                                        StubIntents.actionsToString(originFilter);
                                        args[RECEIVER_ARG_INDEX] = proxy;
                                    }
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                }

                            }
                        }
                    }
                }
                // An Exception from the final registration is printed and null is returned instead
                // of being thrown. That includes the reflection wrapper around a failure on the
                // system side.
                try {
                    return method.invoke(who, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "registerReceiver";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * The receiver given to the system in place of the app's own. It keeps the original
         * receiver and the rewritten filter copy it was created with.
         */
        private static class IIntentReceiverProxy extends IIntentReceiver.Stub {

            IInterface mOld;
            IntentFilter mFilter;

            IIntentReceiverProxy(IInterface old, IntentFilter filter) {
                mOld = old;
                mFilter = filter;
            }

            /**
             * Restores the intent the plugin expects before passing the delivery on to the
             * original receiver through reflection.
             */
            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky, int sendingUser) {
                try {
                    Bundle bundle = intent.getExtras();
                    BroadcastIntentData data1 = null;
                    // Only an intent with extras can carry wrapped BroadcastIntentData. When such
                    // data is found, its inner intent is delivered. Otherwise the action prefix is
                    // stripped in place and the received intent itself is delivered.
                    if (bundle != null) {
                        data1 = BroadcastIntentData.fromIntent(intent);
                    }
                    Intent originIntent;
                    if (data1 != null) {
                        originIntent = data1.intent;
                    } else {
                        IntentActionPrefixes.removePrefixFromIntentAction(intent);
                        originIntent = intent;
                    }
                    // SDK_INT above JELLY_BEAN means API 17 and later, where performReceive takes
                    // the sending user as a seventh argument; older receivers get the six-argument
                    // form. Exceptions from the delivery are printed, not thrown back to the
                    // system.
                    if (ChaosRuntime.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        IIntentReceiverJB.performReceive.invoke(mOld, originIntent, resultCode, data, extras, ordered, sticky, sendingUser);
                    } else {
                        ref.android.content.IIntentReceiver.performReceive.invoke(mOld, originIntent, resultCode, data, extras, ordered, sticky);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Six-argument form for older callers. It forwards with sending user 0.
             */
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras, boolean ordered, boolean sticky) {
                performReceive(intent, resultCode, data, extras, ordered, sticky, 0);
            }
        }
    }

    /**
     * One of several hooks, along with the ones for grantUriPermissionFromOwner,
     * updateDeviceOwner, checkGrantUriPermission and getPackageScreenCompatMode, that run
     * MethodArgs.takeFirstMatchingString over the arguments and then call the real method. That
     * helper's change to the arguments is all that sets them apart from a plain pass-through.
     */
    static class GetPersistedUriPermissions extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getPersistedUriPermissions";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Rewrites the running-task list from the system so that tasks known to ActivityManagerProxy
     * by task id show the plugin's top activity, base activity and base intent, not the stub
     * entries.
     */
    static class GetTasks extends MethodHook {
        @SuppressWarnings("unchecked")
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                // The list is changed in place and the same object is returned. A null list from
                // the system fails in the loop and is rethrown.
                List<ActivityManager.RunningTaskInfo> runningTaskInfoList = (List<ActivityManager.RunningTaskInfo>) method.invoke(who, args);
                for (ActivityManager.RunningTaskInfo appTaskInfo : runningTaskInfoList) {
                    AppTaskInfo pluginTaskInfo = ActivityManagerProxy.getInstance().getTaskInfo2(appTaskInfo.id);
                    if (pluginTaskInfo != null) {
                        // From Q the three fields are assigned directly. On older releases they
                        // are set through ReflectUtils, and a reflection failure only skips that
                        // task.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            appTaskInfo.topActivity = pluginTaskInfo.topActivity;
                            appTaskInfo.baseActivity = pluginTaskInfo.baseActivity;
                            appTaskInfo.baseIntent = pluginTaskInfo.baseIntent;
                        } else {
                            try {
                                ReflectUtils r = ReflectUtils.on(appTaskInfo);
                                r.set("topActivity", pluginTaskInfo.topActivity);
                                r.set("baseActivity", pluginTaskInfo.baseActivity);
                                r.set("baseIntent", pluginTaskInfo.baseIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return runningTaskInfoList;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getTasks";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * When the last argument is a String, it is replaced with the host package name before the
     * real call. Other argument types are passed on untouched.
     */
    static class HandleIncomingUser extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                int index = args.length - 1;
                if (args[index] instanceof String) {
                    args[index] = getHostPackageName();
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "handleIncomingUser";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Runs the full StartActivity logic; only the reported method name differs.
     */
    static class StartActivityAsCaller extends StartActivity {
        @Override
        public String getMethodName() {

            return "startActivityAsCaller";
        }
    }

    /**
     * Never asks the system directly: the permission, pid and uid go to
     * ActivityManagerProxy.checkPermission2 along with a package to check against. That package is
     * the host package or, when BLYApplication.PROXY_HOST_NAME is set, the 64-bit or 32-bit
     * stub-support package that matches this process's bitness.
     */
    static class CheckPermission extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            String permission = (String) args[0];
            int pid = (int) args[1];
            int uid = (int) args[2];
            String hostPkg = ChaosCore.getInstance().getHostPackageName();
            if (BLYApplication.PROXY_HOST_NAME != null) {
                hostPkg = ChaosRuntime.is64BitProcess ? StubManifest.STUB_64BIT_SUPPORT_PKG : StubManifest.STUB_32BIT_SUPPORT_PKG;
            }
            return ActivityManagerProxy.getInstance().checkPermission2(permission, pid, uid, hostPkg);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "checkPermission";
        }
    }

    static class StartActivityAsUser extends StartActivity {
        @Override
        public String getMethodName() {
            return "startActivityAsUser";
        }
    }

    /**
     * The caller recorded by ActivityManagerProxy for this activity token wins. Only when it has
     * none does the base hook answer.
     */
    static class GetCallingActivity extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            ComponentName componentName = ActivityManagerProxy.getInstance().getCallingActivity2(token);
            if (componentName != null) {
                return componentName;
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getCallingActivity";
        }
    }

    /**
     * From ICE_CREAM_SANDWICH_MR1, a leading String argument is replaced with the host package.
     * Otherwise the arguments pass on as they are.
     */
    static class SetPackageAskScreenCompat extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args.length > 0 && args[0] instanceof String) {
                    args[0] = getHostPackageName();
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "setPackageAskScreenCompat";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Starts plugin services through stub service intents aimed at a plugin process. It then
     * reports the plugin's component instead of the stub's to the caller.
     */
    static class StartService extends MethodHook {

        /**
         * Shared between invokeOriginal and afterInvoke of the same call. It is set to null at the
         * start of each call and on each early exit, so afterInvoke only sees the ServiceInfo
         * resolved by the current start. Concurrent starts on one instance would share it.
         */
        ServiceInfo serviceInfo;

        /**
         * When the system call returned a component and a plugin service was resolved, the caller
         * gets the plugin's package and class name in place of the stub's. Otherwise the system
         * result is returned.
         */
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            if (result != null && serviceInfo != null) {

                return new ComponentName(serviceInfo.packageName, serviceInfo.name);
            }
            super.afterInvoke(who, method, args, result);
            return result;
        }

        /**
         * The path a start takes depends on the intent. Intents that IntentUtils lets pass through
         * go straight to the system. A plugin service gets a stub intent, a CService record and,
         * where needed, a started process. Anything else must still resolve to an allowed package
         * before the system is called.
         */
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                serviceInfo = null;
                Intent service = (Intent) args[1];
                final String resolvedType = (String) args[2];

                // A null intent returns null without calling the system.
                if (service == null) {
                    return null;
                }
                if (IntentUtils.shouldPassThrough(service)) {
                    return method.invoke(who, args);
                }
                // The resolved type is folded into the intent before resolving, so type-based
                // matching sees it.
                service.setDataAndType(service.getData(), resolvedType);
                // ChaosCore resolves the intent among plugin services. A null result skips the
                // plugin steps and leaves only the allowed-package check below.
                serviceInfo = ChaosCore.getInstance().resolveServiceInfo(service);
                if (serviceInfo != null) {
                    final String packageName = serviceInfo.packageName;
                    final String className = serviceInfo.name;
                    final String processName = serviceInfo.processName;
                    // A disabled plugin service, or a process that cannot be found or started (a
                    // pid below 0), ends the call with null and nothing is sent to the system.
                    if (!serviceInfo.isEnabled()) {
                        serviceInfo = null;
                        return null;
                    }
                    int pid = ActivityManagerProxy.getInstance().getProcessPid(packageName, processName, true);
                    if (pid < 0) {
                        serviceInfo = null;
                        return null;
                    }
                    // The stub intent built from the pid, the original intent and the ServiceInfo
                    // replaces the argument. The original intent object stays as it was for the
                    // checks that follow.
                    args[1] = StubIntents.createStubServiceIntent(pid, service, serviceInfo);
                    ComponentName component = service.getComponent();
                    if (component == null) {
                        component = new ComponentName(packageName, className);
                    }
                    // The CService record is keyed by the explicit component when the intent has
                    // one, otherwise by the resolved package and class.
                    CServiceManager.get().getOrCreateCService(component, true);
                    // On Oreo before Pie, the boolean at index 3 is set to false for plugin
                    // services.
                    if (BuildCompat.isOreo() && !BuildCompat.isPie()) {
                        args[3] = Boolean.FALSE;
                    }
                }
                // the (possibly replaced) intent must still resolve to an allowed package
                ResolveInfo info = ChaosCore.getInstance().getPackageManager().resolveService(service, 0);
                // A null resolution or a disallowed package clears serviceInfo and returns null
                // without calling the system. The calling package is at index 4 from Oreo and at
                // index 3 from Lollipop MR1, and is replaced only when it is a String.
                if (info != null && isAllowedPackage(info.serviceInfo.packageName)) {
                    if (BuildCompat.isOreo()) {
                        if (args[4] != null && args[4] instanceof String) {
                            args[4] = getHostPackageName();
                        }
                    } else if (BuildCompat.isLollipopMr1()) {
                        if (args[3] != null && args[3] instanceof String) {
                            args[3] = getHostPackageName();
                        }
                    }
                    return method.invoke(who, args);
                }
                serviceInfo = null;
                return null;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Active in every process except the kind isOtherProcess reports, so, unlike most hooks
         * here, it also runs in the main process.
         */
        @Override
        public boolean isEnabled() {
            return !isOtherProcess();
        }

        @Override
        public String getMethodName() {
            return "startService";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Index 7 is overwritten with the host package before the shared BindService logic runs. When
     * the call has nine arguments, the later length-minus-two write in BindService lands on that
     * same index.
     */
    static class BindIsolatedService extends BindService {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[7] = getHostPackageName();
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "bindIsolatedService";
        }

        /**
         * Lets BindService clear index 6 for services declared with FLAG_ISOLATED_PROCESS.
         */
        @Override
        public boolean isIsolatedService() {
            return true;
        }
    }

    /**
     * Binds plugin services through stub intents aimed at the plugin's process. The app's
     * connection is swapped for a proxy that remembers the plugin component, and bind flags are
     * recorded per component.
     */
    static class BindService extends MethodHook {
        /**
         * Built during field initialization through a virtual call. It still gives the subclass's
         * text, because isIsolatedService reads no instance state.
         */
        String logPrefix = "Service调试 " + (isIsolatedService() ? "bindIsoService()" : "bindService()");

        /**
         * Returns 0 without asking the system when the plugin service is disabled, its process
         * cannot be found or started, or the intent does not resolve to an allowed package.
         * Otherwise it returns the system's result.
         */
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                Intent service = (Intent) args[2];
                String resolvedType = (String) args[3];
                if (resolvedType != null) {
                    service.setDataAndType(service.getData(), resolvedType);
                }
                // An explicit component in the host package goes to the base hook with the
                // arguments as they are (apart from a folded-in resolved type).
                if (service != null && service.getComponent() != null
                        && getHostPackageName().equals(service.getComponent().getPackageName())) {
                    return super.invokeOriginal(who, method, args);
                }
                IServiceConnection connection = (IServiceConnection) args[4];
                // an int before 34, a long from 34 on; the bind flags are its low 32 bits
                int flags = ((Number) args[5]).intValue();
                // The flags are read before any argument is replaced, and the value of index 5
                // written further down is derived from this int copy.
                if (BuildCompat.isLollipopMr1()) {
                    // From Lollipop MR1 on, the calling package (the String before the user id) is
                    // replaced with the host package.
                    args[args.length - 2] = ChaosCore.getInstance().getHostPackageName();
                }
                // ChaosCore resolves the intent among plugin services. A null result skips the
                // plugin steps, and the call is then decided by the package-manager check at the
                // end.
                ServiceInfo info = ChaosCore.getInstance().resolveServiceInfo(service);
                IServiceConnectionProxy connectionProxy = null;
                // Index 4 becomes whatever CServiceManager returns for this connection, which may
                // be null. When a plugin service was resolved, the proxy is told the plugin
                // component, so callbacks can report it.
                if (connection != null) {
                    connectionProxy = CServiceManager.get().getConnectionProxy(connection);
                    if (connectionProxy != null && info != null) {
                        connectionProxy.setOriComponentName(new ComponentName(info.packageName, info.name));
                    }
                    args[4] = connectionProxy;
                }
                if (info != null) {
                    String packageName = info.packageName;
                    String className = info.name;
                    String processName = info.processName;
                    // Only for the isolated-service variant, and only when the service declares an
                    // isolated process, index 6 is cleared and the proxy's component is set again.
                    if (isIsolatedService() && (info.flags & ServiceInfo.FLAG_ISOLATED_PROCESS) != 0) {
                        args[6] = null;
                        if (connectionProxy != null) {
                            connectionProxy.setOriComponentName(new ComponentName(packageName, className));
                        }
                    }
                    if (!info.isEnabled()) {
                        return 0;
                    }
                    int pid = ActivityManagerProxy.getInstance().getProcessPid(packageName, processName, true);
                    if (pid < 0) {
                        return 0;
                    }
                    args[2] = StubIntents.createStubServiceIntent(pid, service, info);
                    // ActivityManagerProxy records the original connection with the pid and plugin
                    // component. UnbindService removes that record again.
                    ActivityManagerProxy.getInstance().addServiceConnection2(connection, pid, new ComponentName(packageName, className));
                    // With flags 0 nothing is recorded. Otherwise the flags are stored for the
                    // component, keyed the same way as in StartService.
                    if (flags != 0) {
                        ComponentName component = service.getComponent();
                        if (component == null) {
                            component = new ComponentName(packageName, className);
                        }
                        CServiceManager.get().addBindFlags(component, flags);
                        // Bit 31 is removed from the value passed on. For example, int flags
                        // 0x80000001 become 0x00000001, while a Long argument keeps its upper 32
                        // bits and loses only bit 31.
                        if ((0x80000000 & flags) != 0) {
                            args[5] = args[5] instanceof Long ? (Object) (((Long) args[5]) & ~0x80000000L) : 0x7fffffff & flags;
                        }
                    }
                }
                // The final resolution uses the original intent, not the stub one in args[2],
                // through the platform package manager.
                ResolveInfo resolveInfo = ChaosCore.getInstance().getPackageManager().resolveService(service, 0);
                if (resolveInfo != null && isAllowedPackage(resolveInfo.serviceInfo.packageName)) {
                    return method.invoke(who, args);
                }
                return 0;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess() || isMainProcess();
        }

        @Override
        public String getMethodName() {
            return "bindService";
        }

        public boolean isIsolatedService() {
            return false;
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * A sender recorded by GetIntentSender answers with the plugin package it was created for. Any
     * other sender goes to the base hook, whose result on R and later is replaced by
     * getPluginPackage().
     */
    static class GetPackageForIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IInterface target = (IInterface) args[0];
            if (target != null) {
                IntentSenderData data = ActivityManagerProxy.getInstance().getIntentSender2(target.asBinder());
                if (data != null) {
                    return data.packageName;
                }
            }
            Object ret = super.invokeOriginal(who, method, args);
            if (BuildCompat.isR()) {
                ret = getPluginPackage();
            }
            return ret;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getPackageForIntentSender";
        }
    }

    /**
     * ActivityManagerProxy's record for the activity token wins. Without one, the base hook
     * answers.
     */
    static class GetCallingPackage extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            String pkg = ActivityManagerProxy.getInstance().getCallingPackage2(token);
            if (pkg != null) {
                return pkg;
            }
            return (String) super.invokeOriginal(who, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getCallingPackage";
        }
    }

    /**
     * For the two-integer form, the list of at most the given number comes from the proxy, with
     * entries of disallowed packages removed; null entries stay. Other argument forms go to the system.
     */
    static class GetServices extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The maximum is applied before disallowed entries are removed, so fewer can come back
            // than were asked for: asking for 10 and losing 3 to the package check returns 7. Null
            // entries are skipped, not checked.
            if (args != null && args.length > 1 && args[0] instanceof Integer && args[1] instanceof Integer) {
                int maxNum = (int) args[0];
                List<ActivityManager.RunningServiceInfo> result = ActivityManagerProxy.getInstance().getRunningServices2(maxNum);
                if (result != null) {
                    Iterator<ActivityManager.RunningServiceInfo> iterator = result.iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningServiceInfo info = iterator.next();
                        if (info == null) {
                            continue;
                        }
                        boolean allow = isAllowedPackage(info.service.getPackageName());
                        if (!allow) {
                            iterator.remove();
                        }
                    }
                }
                return result;
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getServices";
        }
    }

    static class GrantUriPermissionFromOwner extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "grantUriPermissionFromOwner";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Puts a plugin service into, or out of, the foreground through CServiceManager and never
     * calls the system for it. The host's own services pass through unchanged.
     */
    static class SetServiceForeground extends MethodHook {
        String logPrefix = "Service调试 setServiceForeground ";


        /**
         * Treats a notification as a foreground one when it has a content view or the rebuild flag
         * in its extras. From Nougat, an application-info extra also counts.
         */
        private boolean isForegroundNotification(Notification notification) {
            Bundle extras = notification.extras;
            if (notification.contentView != null
                    || extras.getBoolean("android.rebuild.contentView")) {
                return true;
            }
            if (BuildCompat.isNougat()) {
                return notification.extras.getParcelable("android.appInfo") != null;
            }
            return false;
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            ComponentName className = (ComponentName) args[0];
            int id = (int) args[2];
            Notification notification = (Notification) args[3];
            boolean keepNotification;
            // From Nougat the last argument is an int and only the value 1 sets keepNotification;
            // earlier it is a plain boolean.
            if (BuildCompat.isNougat()) {
                int flags = (int) args[4];
                keepNotification = flags == 1;
            } else {
                keepNotification = (boolean) args[4];
            }
            // Services whose package is the host's go to the base hook unchanged.
            if (TextUtils.equals(className.getPackageName(), getHostPackageName())) {
                return super.invokeOriginal(who, method, args);
            }

            // The service counts as foreground only when the id is non-zero, the notification
            // exists, has foreground content by the check above and has a non-zero icon. An id of
            // 0 always means not foreground.
            final boolean isForeground = id != 0 && notification != null && isForegroundNotification(notification) && notification.icon != 0;

            if (notification != null) {
                // The notification is prepared for the service's package before the channel check,
                // so the check sees the prepared object.
                NotificationManagerProxy.prepareNotification(className.getPackageName(), id, null, notification, true);
            }
            // The channel check may return a replacement notification for the plugin package. With
            // null, the prepared original is used.
            Notification newNotification = NotificationManagerProxy.getInstance().checkSystemNotificationChannel2(getPluginPackage(), notification);
            if (newNotification == null) {
                newNotification = notification;
            }
            // CServiceManager keeps the foreground state, id, notification and keep flag. The
            // caller always gets null.
            CServiceManager.get().setServiceForeground(className, isForeground, id, newNotification, keepNotification);
            return null;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "setServiceForeground";
        }
    }

    static class UpdateDeviceOwner extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "updateDeviceOwner";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * If the system's intent is a wrapper holding the original under EXTRA_INTENT, the wrapped
     * original is returned, so callers see the plugin intent they created. Any other result passes
     * through.
     */
    static class GetIntentForIntentSender extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            super.afterInvoke(who, method, args, result);
            Intent intent = (Intent) result;
            if (intent != null && intent.hasExtra(ChaosIntentKeys.EXTRA_INTENT))
                return intent.getParcelableExtra(ChaosIntentKeys.EXTRA_INTENT);
            return intent;
        }

        @Override
        public String getMethodName() {
            return "getIntentForIntentSender";
        }
    }

    /**
     * Builds pending intents for plugins as host-owned senders around a wrapped intent, and
     * records the plugin's view of each sender. The argument layout used is: 0 type, 1 package, 4
     * request code, 5 intents, 6 resolved types, 7 flags, 8 options.
     */
    static class GetIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                // The plugin's package is saved before index 1 becomes the host package. The
                // bypass path and the empty-array path below also use the host package.
                String ogPkg = (String) args[1];
                args[1] = getHostPackageName();

                String[] resolvedTypes = (String[]) args[6];
                ArgUtils.getFirst(args, IBinder.class);

                int type = (int) args[0];
                int flags = (int) args[7];
                int requestCode = (int) args[4];
                Intent[] originIntents = (Intent[]) args[5];
                Bundle options = (Bundle) args[8];

                IntentSenderData data;

                // Only the last intent of the array is used. With several intents, the earlier
                // ones are dropped from the sender that gets created.
                if (originIntents.length > 0) {
                    final Intent originIntent = originIntents[originIntents.length - 1];
                    // One fixed action returns null, so no sender is ever created for it.
                    if ("com.google.android.gms.measurement.UPLOAD".equals(originIntent.getAction())) {
                        return null;
                    }
                    // The clone gets the resolved type matching the last intent, but only when the
                    // types array is at least as long as the intents array. The app's intent
                    // object is not changed.
                    Intent originIntentClone = new Intent(originIntent);
                    if (resolvedTypes != null && resolvedTypes.length >= originIntents.length) {
                        String resolvedType = resolvedTypes[originIntents.length - 1];
                        originIntentClone.setDataAndType(originIntentClone.getData(), resolvedType);
                    }

                    // Components that PluginBridge says to bypass go to the system with only the
                    // package replaced.
                    if (PluginBridge.shouldBypass(originIntentClone.getComponent())) {
                        return method.invoke(who, args);
                    }
                    // IntentUtils builds the wrapper from the type, the plugin package, the clone,
                    // the request code and the options. A null wrapper ends the call with null.
                    Intent newIntent = IntentUtils.wrapIntentSenderIntent(type, ogPkg, originIntentClone, requestCode, options);
                    if (newIntent == null) {
                        return null;
                    }
                    // The system sees a single wrapper intent with a single null resolved type.
                    args[5] = new Intent[]{newIntent};
                    args[6] = new String[]{null};
                    // The low 8 flag bits are cleared for the system call. For example, 0x14000003
                    // becomes 0x14000000. The record keeps the original flags.
                    args[7] = flags & ~0xff;

                    // The returned sender's binder becomes the key of an IntentSenderData. That
                    // record holds the plugin package, clone, original flags and type, and
                    // GetPackageForIntentSender, GetUidForIntentSender and CancelIntentSender look
                    // it up later.
                    IInterface _result = (IInterface) method.invoke(who, args);
                    if (_result != null) {
                        IBinder token = _result.asBinder();
                        data = new IntentSenderData(ogPkg, token, originIntentClone, flags, type);
                        ActivityManagerProxy.getInstance().addIntentSender2(data);
                    }
                    return _result;
                }
                // An empty intents array skips wrapping and recording.
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getIntentSender";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Same rewrite as SetPackageAskScreenCompat, applied to the matching getter.
     */
    static class GetPackageAskScreenCompat extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && args.length > 0 && args[0] instanceof String) {
                    args[0] = getHostPackageName();
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getPackageAskScreenCompat";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Before peeking, the plugin service is resolved through PackageManagerProxy and its CService
     * is created if missing. The peek itself is handled by the base hook.
     */
    static class PeekService extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // MethodArgs.takeLastString runs first, before the intent and type are read from
            // indices 0 and 1.
            MethodArgs.takeLastString(args);
            Intent service = (Intent) args[0];
            String resolvedType = (String) args[1];
            if (resolvedType != null) {
                service.setDataAndType(service.getData(), resolvedType);
            }
            ResolveInfo resolveInfo = PackageManagerProxy.getInstance().resolveService2(service, resolvedType, 0);
            ServiceInfo info = resolveInfo != null ? resolveInfo.serviceInfo : null;
            if (info != null) {
                ComponentName component = service.getComponent();
                if (component == null) {
                    component = new ComponentName(info.packageName, info.name);
                }
                // getOrCreateCService uses the same component choice as StartService: the explicit
                // component first, otherwise the resolved package and class.
                CServiceManager.get().getOrCreateCService(component, true);
            }
            // From Lollipop MR1, a String at index 2 is replaced with the host package.
            if (BuildCompat.isLollipopMr1()) {
                if (args.length > 2 && args[2] != null && args[2] instanceof String) {
                    args[2] = getHostPackageName();
                }
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "peekService";
        }
    }

    /**
     * ActivityManagerProxy's package for the token wins. Otherwise the base hook answers.
     */
    static class GetPackageForToken extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            String pkg = ActivityManagerProxy.getInstance().getPackageForToken2(token);
            if (pkg != null) {
                return pkg;
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "getPackageForToken";
        }
    }

    /**
     * Runs the full StartActivity logic under the voice-activity name.
     */
    static class StartVoiceActivity extends StartActivity {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "startVoiceActivity";
        }
    }

    /**
     * Removes the connection proxy that BindService put in place, and passes it to the system in
     * place of the app's connection, so the system unbinds the object it was bound with. The
     * proxy's record in ActivityManagerProxy is dropped too.
     */
    static class UnbindService extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {

            if (args != null
                    && args.length > 0
                    && args[0] instanceof IServiceConnection) {
                IServiceConnection connection = (IServiceConnection) args[0];
                if (connection != null) {
                    // The argument becomes whatever removeConnectionProxy returns for the app's
                    // connection. Removing the ActivityManagerProxy record uses the original
                    // connection, which is the key BindService used.
                    args[0] = CServiceManager.get().removeConnectionProxy(connection);
                    ActivityManagerProxy.getInstance().removeServiceConnection2(connection);
                }
            }

            return super.invokeOriginal(who, method, args);
        }


        @Override
        public boolean isEnabled() {
            return isPluginProcess()
                    || isMainProcess();
        }

        @Override
        public String getMethodName() {
            return "unbindService";
        }
    }

    /**
     * A null provider argument returns 0 without reaching the system. Anything else is passed on.
     */
    static class UnstableProviderDied extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                if (args[0] == null) {
                    return 0;
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }


        @Override
        public String getMethodName() {
            return "unstableProviderDied";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The external variant carries the authority at index 0 and is only active in a plugin
     * process.
     */
    static class GetContentProviderExternal extends GetContentProvider {
        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getContentProviderExternal";
        }

        @Override
        public int getProviderAuthorityIndex() {
            return 0;
        }
    }

    /**
     * Resolves content providers for plugins. Stub authorities go to the system unchanged. A
     * plugin provider is fetched through its stub authority and the holder is given the plugin's
     * provider client. Every other provider gets its binder wrapped by ProviderProxyFactory.
     */
    static class GetContentProvider extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                int authIndex = getProviderAuthorityIndex();
                String authority = (String) args[authIndex];
                // The service-proxy name, the two assist authorities and authorities starting with
                // any of the three stub prefixes go to the base hook with the arguments unchanged.
                if (ServiceProxy.SERVICE_NAME.equals(authority)) {
                    return super.invokeOriginal(who, method, args);
                }

                if (StubManifest.STUB_CP_ASSIST_64BIT.equals(authority)) {
                    return super.invokeOriginal(who, method, args);
                }
                if (StubManifest.STUB_CP_ASSIST_32BIT.equals(authority)) {
                    return super.invokeOriginal(who, method, args);
                }

                if (authority.startsWith(StubManifest.STUB_CP_AUTHORITY_64BIT)) {
                    return super.invokeOriginal(who, method, args);
                }

                if (authority.startsWith(StubManifest.STUB_CP_AUTHORITY_32BIT)) {
                    return super.invokeOriginal(who, method, args);
                }

                if (authority.startsWith(StubManifest.STUB_CP_AUTHORITY)) {
                    return super.invokeOriginal(who, method, args);
                }

                // From 29 on, the calling package at index 1 (before the authority) is replaced
                // with the host package.
                if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.Q && authIndex == 2) {
                    args[1] = ChaosCore.getInstance().getHostPackageName();
                }

                // A provider resolved by PackageManagerProxy only takes the plugin path when
                // ChaosCore also has plugin info for its package. Otherwise it is handled as a
                // system provider below.
                ProviderInfo info = PackageManagerProxy.getInstance().resolveContentProvider2(authority, 0);
                if (info != null) {
                    PluginInfo pluginInfo = ChaosCore.getInstance().getPluginInfo2(info.packageName);
                    if (pluginInfo != null) {
                        // The plugin's process is found or started first. A pid of -1 returns
                        // null, so the caller sees no provider.
                        int pid = ActivityManagerProxy.getInstance().initProcess2(info.packageName, info.processName);
                        if (pid == -1) {
                            return null;
                        }
                        // The system is asked for the stub authority that belongs to that pid, the
                        // plugin's ABI type and this process's bitness, rather than the plugin's
                        // own authority.
                        args[authIndex] = StubManifest.getStubAuthority(pid, pluginInfo.abiType, ChaosRuntime.is64BitProcess);
                        Object holder = method.invoke(who, args);
                        if (holder == null) {
                            return null;
                        }
                        boolean local = false;
                        // On Oreo, a holder that carries a provider gets ActivityManagerProxy's
                        // client for the plugin provider in its place, and null is returned if
                        // that client cannot be had. A holder without any provider is returned
                        // with only its info set to the plugin's ProviderInfo.
                        if (BuildCompat.isOreo()) {
                            IInterface provider = ContentProviderHolderOreo.provider.get(holder);
                            if (provider != null)
                            {
                                provider = ActivityManagerProxy.getInstance().acquireProviderClient(info);
                                local = true;
                            }
                            if (provider == null) {
                                if (!local) {
                                    ContentProviderHolderOreo.info.set(holder, info);
                                    return holder;

                                }
                                return null;
                            } else {
                                ContentProviderHolderOreo.provider.set(holder, provider);
                                ContentProviderHolderOreo.info.set(holder, info);
                            }
                        } else {
                            // Before Oreo, the same swap is made through the IActivityManager
                            // holder fields. A holder without a provider returns null, and on
                            // Marshmallow isProcessStartPending is called with it first.
                            IInterface provider = IActivityManager.ContentProviderHolder.provider.get(holder);
                            if (provider != null)
                            {
                                provider = ActivityManagerProxy.getInstance().acquireProviderClient(info);
                                local = true;
                            }
                            if (provider == null) {
                                if (!local && BuildCompat.isMarshmallow()) {
                                    isProcessStartPending(holder);
                                }
                                return null;
                            } else {
                                IActivityManager.ContentProviderHolder.provider.set(holder, provider);
                                IActivityManager.ContentProviderHolder.info.set(holder, info);
                            }
                        }

                        return holder;
                    }
                }
                // Providers outside the plugin path keep the system holder, but a non-null
                // provider binder is wrapped by ProviderProxyFactory under the authority from the
                // holder's own info.
                Object holder = method.invoke(who, args);
                if (holder == null) return null;
                if (BuildCompat.isOreo()) {
                    IInterface provider = ContentProviderHolderOreo.provider.get(holder);
                    ProviderInfo holdInfo = ContentProviderHolderOreo.info.get(holder);
                    IInterface newProvider = provider == null ? null : ProviderProxyFactory.create(true, holdInfo.authority, provider);
                    ContentProviderHolderOreo.provider.set(holder, newProvider);
                } else {
                    IInterface provider = IActivityManager.ContentProviderHolder.provider.get(holder);
                    ProviderInfo holdInfo = IActivityManager.ContentProviderHolder.info.get(holder);
                    IInterface newProvider = provider == null ? null : ProviderProxyFactory.create(true, holdInfo.authority, provider);
                    IActivityManager.ContentProviderHolder.provider.set(holder, newProvider);
                }
                return holder;
            } catch (Exception e) {
                // Any Exception, including the reflection wrapper of a system failure, is printed
                // and null is returned, so the caller sees a missing provider rather than an
                // error.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        /**
         * From Q the calling package sits before the authority, which moves the authority from
         * index 1 to index 2.
         */
        public int getProviderAuthorityIndex() {
            return ChaosRuntime.SDK_INT >= Build.VERSION_CODES.Q ? 2 : 1;
        }

        @Override
        public String getMethodName() {
            return "getContentProvider";
        }
    }

    /**
     * Rewrites the label and icon of the task description that a plugin activity sets, so the
     * recents entry shows the configured application name, or the plugin application's own label
     * and icon.
     */
    public static class SetTaskDescription extends MethodHook {


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                ActivityManager.TaskDescription td = (ActivityManager.TaskDescription) args[1];
                String label = td.getLabel();
                Bitmap icon = td.getIcon();
                // A non-empty ChaosRuntime.APPLICATION_NAME always replaces the label, even one
                // the app set.
                if (StringUtils.isNotEmpty(ChaosRuntime.APPLICATION_NAME)) {
                    label = ChaosRuntime.APPLICATION_NAME;
                }
                // Only when a label or icon is missing are they loaded from the plugin
                // Application's ApplicationInfo. If there is no plugin Application, the
                // description is passed on unchanged.
                if (label == null || icon == null) {
                    Application application = PluginImpl.get().getPluginApplication();
                    if (application != null) {
                        try {
                            if (label == null) {
                                label = application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
                                if (StringUtils.isNotEmpty(ChaosRuntime.APPLICATION_NAME)) {
                                    label = ChaosRuntime.APPLICATION_NAME;
                                }
                            }
                            if (icon == null) {
                                Drawable dr = null;
                                try {
                                    dr = application.getApplicationInfo().loadIcon(application.getPackageManager());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (dr != null) {
                                    icon = BitmapUtils.drawableToBitmap(dr);
                                }
                            }
                            // The description is rebuilt with the primary color of the original. A
                            // failure while loading is printed, and the last description built, or
                            // the original, is sent.
                            td = new ActivityManager.TaskDescription(label, icon, td.getPrimaryColor());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!label.equals(td.getLabel())) {
                    // With both label and icon present, it is rebuilt only when the label differs
                    // from the app's. For example, an app label of "A" with APPLICATION_NAME "B"
                    // is sent as "B".
                    td = new ActivityManager.TaskDescription(label, icon, td.getPrimaryColor());
                }
                args[1] = td;
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "setTaskDescription";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Stops a plugin service started through a CService token, using ActivityManagerProxy instead
     * of the system. Other tokens go to the system.
     */
    static class StopServiceToken extends MethodHook {
        String logPrefix = "Service调试 stopServiceToken ";

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                ComponentName className = (ComponentName) args[0];
                IBinder token = (IBinder) args[1];
                if (token instanceof CService) {
                    // The int at index 2 is passed through as the third argument of stopService2,
                    // next to the service's process name and component.
                    int pid = (int) args[2];
                    ResolveInfo info = PackageManagerProxy.getInstance().resolveService2(new Intent().setComponent(className), null, 0);
                    if (info != null && info.serviceInfo != null) {
                        if (info.serviceInfo.isEnabled()) {
                            return ActivityManagerProxy.getInstance().stopService2(info.serviceInfo.processName, className, pid);
                        } else {
                            // A disabled plugin service reports FALSE without stopping anything. A
                            // service that does not resolve falls through to the real call.
                            return Boolean.FALSE;
                        }
                    }
                }

                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess()
                    || isMainProcess();
        }

        @Override
        public String getMethodName() {
            return "stopServiceToken";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * A service that resolves through PackageManagerProxy is stopped by ActivityManagerProxy with
     * -1 as its third argument, and the boolean result is mapped to 1 or 0. A disabled service
     * gives 0, and an unresolved one goes to the base hook.
     */
    static class StopService extends MethodHook {
        String logPrefix = "Service调试 stopService ";

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {

            Intent service = (Intent) args[1];
            String resolvedType = (String) args[2];
            if (resolvedType != null) {
                service.setDataAndType(service.getData(), resolvedType);
            }

            // The resolved type is folded in first, and the resolution itself is asked with a null
            // type and the flags value 512.
            ResolveInfo info = PackageManagerProxy.getInstance().resolveIntent2(service, null, 512);

            if (info != null && info.serviceInfo != null) {
                if (info.serviceInfo.isEnabled()) {
                    String processName = info.serviceInfo.processName;
                    return ActivityManagerProxy.getInstance().stopService2(processName, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), -1) ? 1 : 0;
                } else {
                    return 0;
                }
            }
            return super.invokeOriginal(who, method, args);
        }


        @Override
        public boolean isEnabled() {
            return isPluginProcess()
                    || isMainProcess();
        }

        @Override
        public String getMethodName() {
            return "stopService";
        }
    }

    /**
     * Like GetTasks, rewrites recent-task entries that ActivityManagerProxy knows by task id.
     * Results wrapped in a ParceledListSlice are unpacked first, and the wrapper object itself is
     * returned.
     */
    static class GetRecentTasks extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                // A call whose second argument is -321 has it set to 0 and goes to the base hook
                // without any rewriting.
                if (args != null && args.length > 2
                        && args[1] instanceof Integer && ((int) args[1] == -321)) {
                    args[1] = 0;
                    return super.invokeOriginal(who, method, args);
                }
                Object result = method.invoke(who, args);
                List<ActivityManager.RecentTaskInfo> infos;
                if (ParceledListCompat.returnsParceledListSlice(method)) {
                    infos = (List<ActivityManager.RecentTaskInfo>) ParceledListSlice.getList.invoke(result);
                } else {
                    infos = (List<ActivityManager.RecentTaskInfo>) result;
                }
                for (ActivityManager.RecentTaskInfo recentTaskInfo : infos) {
                    AppTaskInfo pluginTaskInfo = ActivityManagerProxy.getInstance().getTaskInfo2(recentTaskInfo.id);
                    if (pluginTaskInfo == null) {
                        continue;
                    }
                    // From Q the top activity, base activity and base intent are all set. Before Q
                    // only the two activities are set, through ReflectUtils, and the base intent
                    // is left as the system gave it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        recentTaskInfo.topActivity = pluginTaskInfo.topActivity;
                        recentTaskInfo.baseActivity = pluginTaskInfo.baseActivity;
                        recentTaskInfo.baseIntent = pluginTaskInfo.baseIntent;
                    } else {
                        ReflectUtils r = ReflectUtils.on(recentTaskInfo);
                        r.set("topActivity", pluginTaskInfo.topActivity);
                        r.set("baseActivity", pluginTaskInfo.baseActivity);
                    }
                }
                return result;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public String getMethodName() {
            return "getRecentTasks";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The sender's record in ActivityManagerProxy is dropped before the system cancels it. A null
     * sender skips the removal.
     */
    private static class CancelIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            final IInterface _sender = (IInterface) args[0];
            if (_sender != null) {
                IBinder token = _sender.asBinder();
                ActivityManagerProxy.getInstance().removeIntentSender2(token);
            }

            return super.invokeOriginal(who, method, args);
        }
    }

    /**
     * After the system finishes the activity, ActivityManagerProxy and the picture-in-picture
     * handling are told about it. If the activity is still alive and not finishing, the plugin
     * theme's close animations are applied.
     */
    static class FinishActivity extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            final IBinder who2 = (IBinder) args[0];
            Intent data = (Intent) args[2];
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    try {
                        // read every extra so the bundle gets unparcelled
                        Set<String> keyset = extras.keySet();
                        for (String key : keyset) {
                            extras.get(key);
                        }
                    } catch (Throwable th) {

                    }
                }
            }
            // ChaosCore maps the token to the activity, which may be null. The PiP handling and
            // the destruction record run either way.
            Activity activity = ChaosCore.getActivityByToken(who2);
            AppInstrumentation.getDefault().processPipFinishActivity(activity);
            ActivityManagerProxy.getInstance().onActivityDestroyed2(who2);
            // An activity already marked finishing returns TRUE in place of the system result, and
            // skips the animations and the base afterInvoke.
            if (activity != null && activity.isFinishing()) {
                return Boolean.TRUE;
            }
            try {
                // A theme id above 0, recorded for the token, is applied to a fresh Theme. Its
                // windowAnimationStyle supplies the close enter and exit animations, and an id of
                // 0 is used where one is missing. Failures are printed and the system result is
                // still returned.
                int theme = ActivityManagerProxy.getInstance().getActivityThemeId2(who2);
                if (activity != null && theme > 0) {
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme mTheme = activity.getResources().newTheme();
                    mTheme.applyStyle(theme, true);
                    if (mTheme.resolveAttribute(android.R.attr.windowAnimationStyle, typedValue, true)) {
                        TypedArray animArray = mTheme.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
                        int closeEnter = animArray.getResourceId(0, 0);
                        int closeExit = animArray.getResourceId(1, 0);
                        activity.overridePendingTransition(closeEnter, closeExit);
                        animArray.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.afterInvoke(who, method, args, result);
            return result;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "finishActivity";
        }
    }

    /**
     * A sender recorded by GetIntentSender answers with the uid of the plugin package it was
     * created for, from PackageManagerProxy. Other senders go to the base hook.
     */
    private static class GetUidForIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            final IInterface _sender = (IInterface) args[0];

            if (_sender != null) {
                IBinder token = _sender.asBinder();
                IntentSenderData intentSenderData = ActivityManagerProxy.getInstance().getIntentSender2(token);
                if (intentSenderData != null) {
                    return PackageManagerProxy.getInstance().getPackageUid2(intentSenderData.packageName);
                }
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }
    }

    /**
     * Does what GetIntentSender does for the form with a source token, with every index shifted by
     * one: 1 package, 5 request code, 6 intents, 7 resolved types, 8 flags, 9 options. Unlike
     * GetIntentSender, it has no special action that returns null.
     */
    static class GetIntentSenderWithSourceToken extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                String ogPkg = (String) args[1];
                args[1] = getHostPackageName();
                int requestCode = (int) args[5];
                String[] resolvedTypes = (String[]) args[7];
                ArgUtils.getFirst(args, IBinder.class);
                int type = (int) args[0];
                int flags = (int) args[8];
                Intent[] originIntents = (Intent[]) args[6];
                Bundle options = (Bundle) args[9];

                if (originIntents.length > 0) {
                    final Intent originIntent = originIntents[originIntents.length - 1];
                    Intent originIntentClone = new Intent(originIntent);
                    if (resolvedTypes != null && resolvedTypes.length >= originIntents.length) {
                        originIntentClone.setDataAndType(originIntentClone.getData(), resolvedTypes[originIntents.length - 1]);
                    }
                    if (PluginBridge.shouldBypass(originIntentClone.getComponent())) {
                        return method.invoke(who, args);
                    }
                    Intent newIntent = IntentUtils.wrapIntentSenderIntent(type, ogPkg, originIntentClone, requestCode, options);
                    if (newIntent == null) {
                        return null;
                    }
                    args[6] = new Intent[]{newIntent};
                    args[7] = new String[]{null};
                    args[8] = flags & ~0xff;

                    IInterface _result = (IInterface) method.invoke(who, args);
                    if (_result != null) {
                        IBinder token = _result.asBinder();
                        IntentSenderData data = new IntentSenderData(ogPkg, token, originIntentClone, flags, type);
                        ActivityManagerProxy.getInstance().addIntentSender2(data);
                    }
                    return _result;
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public String getMethodName() {
            return "getIntentSenderWithSourceToken";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Relies on the feature-id form having the same argument positions as the source-token form.
     */
    private static class GetIntentSenderWithFeature extends GetIntentSenderWithSourceToken {
    }

    /**
     * Uses the R and S index table of RegisterReceiver unchanged.
     */
    private static class RegisterReceiverWithFeature extends RegisterReceiver {
    }

    /**
     * Starting several activities never reaches the system from here: the intents, resolved types,
     * result binder and options found by type among the arguments are handed to
     * ActivityManagerProxy.startActivities2.
     */
    static class StartActivities extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {


            Intent[] intents = ArgUtils.getFirst(args, Intent[].class);
            String[] resolvedTypes = ArgUtils.getFirst(args, String[].class);
            int resultToIndex = ArgUtils.indexOfType(args, IBinder.class, 2);
            // The binder is the one ArgUtils.indexOfType finds for IBinder with the value 2. If
            // none is found, null is passed.
            IBinder resultTo = resultToIndex != -1 ? (IBinder) args[resultToIndex] : null;
            Bundle bundle = ArgUtils.getFirst(args, Bundle.class);

            return ActivityManagerProxy.getInstance().startActivities2(intents, resolvedTypes, resultTo, bundle);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "startActivities";
        }
    }

    /**
     * The system answers first. Only its -1 answer is replaced by ActivityManagerProxy's task id
     * for the token.
     */
    private static class GetTaskForActivity extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            Object ret = super.invokeOriginal(who, method, args);
            if (-1 == (int) ret) {
                ret = ActivityManagerProxy.getInstance().getTaskForActivity2(token);
            }
            return ret;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }
    }

    /**
     * Wraps the sender binder and fill-in intent into IntentSenderExtData attached to a new, empty
     * intent, and sends that in place of the fill-in intent.
     */
    private static class SendIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {

            // From U the caller's application thread comes first and the sender next.
            final IInterface _sender = (IInterface) args[args[0] instanceof IIntentSender ? 0 : 1];
            // The fill-in intent sits right after the Integer that ArgUtils.indexOfType finds with
            // the value 1. The options are always taken from the last argument.
            int index = ArgUtils.indexOfType(args, Integer.class, 1);
            final Intent fillInIntent = (Intent) args[index + 1];
            Bundle options = (Bundle) args[args.length - 1];

            {
                // A String two places before the end is cleared to null. Other values at that
                // place stay.
                int resultToIndex = args.length - 2;
                Object resultTo = args[resultToIndex];
                if (resultTo instanceof String) {
                    args[resultToIndex] = null;
                }
            }

            // Only the sender binder, the fill-in intent and the options are filled in; result
            // target, request code and flags are null or 0.
            IntentSenderExtData data = new IntentSenderExtData(_sender.asBinder(), fillInIntent, null, null, 0, options, 0, 0);
            Intent sendIntent = new Intent();
            IntentSenderExtData.attach(sendIntent, data);
            args[index + 1] = sendIntent;
            return super.invokeOriginal(who, method, args);
        }
    }

    /**
     * Replaces the fill-in intent with an empty intent carrying IntentSenderExtData, which bundles
     * the sender with the result and flag arguments, and then lets the base hook start it.
     */
    private static class StartActivityIntentSender extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            int intentIndex;
            int resultToIndex;
            int resultWhoIndex;
            int requestCodeIndex;
            int flagsMaskIndex;
            int flagsValuesIndex;
            int optionsIndex;
            // From Oreo each position is one higher than before. For example, the fill-in intent
            // moves from 2 to 3 and the options from 9 to 10.
            if (BuildCompat.isOreo()) {
                intentIndex = 3;
                resultToIndex = 5;
                resultWhoIndex = 6;
                requestCodeIndex = 7;
                flagsMaskIndex = 8;
                flagsValuesIndex = 9;
                optionsIndex = 10;
            } else {
                intentIndex = 2;
                resultToIndex = 4;
                resultWhoIndex = 5;
                requestCodeIndex = 6;
                flagsMaskIndex = 7;
                flagsValuesIndex = 8;
                optionsIndex = 9;
            }
            Object target = args[1];
            Intent fillInIntent = (Intent) args[intentIndex];
            IBinder resultTo = (IBinder) args[resultToIndex];
            String resultWho = (String) args[resultWhoIndex];
            int requestCode = (int) args[requestCodeIndex];
            Bundle options = (Bundle) args[optionsIndex];
            int flagsMask = (int) args[flagsMaskIndex];
            int flagsValues = (int) args[flagsValuesIndex];
            Intent sendIntent = new Intent();
            // The target is either the sender interface itself or an IntentSender object, whose
            // mTarget field is read by reflection.
            IInterface sender = target instanceof IInterface ? (IInterface) target : IntentSender.mTarget.get(target);
            // When the result binder belongs to a known activity, its package and class are
            // recorded with ActivityManagerProxy as the caller for that binder.
            Activity activity = ChaosCore.getActivityByToken(resultTo);
            if (activity != null) {
                ActivityInfo activityInfo = ref.android.app.Activity.mActivityInfo.get(activity);
                ActivityManagerProxy.getInstance().addIntentSenderCalling2(resultTo, new ComponentName(activityInfo.packageName, activityInfo.name));
            }
            // The class loader of IntentSenderExtData is set on the new intent, so its extras can
            // be unparcelled in this process.
            sendIntent.setExtrasClassLoader(IntentSenderExtData.class.getClassLoader());
            IntentSenderExtData.attach(sendIntent,
                    new IntentSenderExtData(sender.asBinder(), fillInIntent, resultTo, resultWho, requestCode, options, flagsMask, flagsValues));
            args[intentIndex] = sendIntent;
            return super.invokeOriginal(who, method, args);
        }
    }

    /**
     * Although it extends ArgSanitizeHook, this invokeOriginal calls the real method with the
     * arguments unchanged and rethrows any failure.
     */
    static class AddPackageDependency extends ArgSanitizeHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "addPackageDependency";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Besides the shared string step, the first Uri argument is replaced with the result of
     * StubFileProvider.getFakeAuthor before permission is granted. A failure while doing so is
     * printed and the call goes on with the Uri as it was.
     */
    static class GrantUriPermission extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                try {
                    int uriIndex = -1;
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof Uri) {
                                uriIndex = i;
                                break;
                            }
                        }
                    }
                    if (uriIndex != -1) {
                        Uri uri = (Uri) args[uriIndex];
                        if (uri != null) {
                            args[uriIndex] = StubFileProvider.getFakeAuthor(uri);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "grantUriPermission";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The system fills the RunningAppProcessInfo passed in first. For a plugin pid whose uid
     * matches getUserId(), that object is then rewritten with the plugin's name, uid and package
     * list.
     */
    private static class GetMyMemoryState extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) args[0];
            Object ret = super.invokeOriginal(who, method, args);
            if (processInfo.uid == getUserId() && ActivityManagerProxy.getInstance().isAppPid2(processInfo.pid)) {
                List<String> pkgList = ActivityManagerProxy.getInstance().getProcessPkgList2(processInfo.pid);
                String processName = ActivityManagerProxy.getInstance().getAppProcessName2(processInfo.pid);
                // The importance reason fields are only cleared when a plugin process name is
                // known. The uid and package list are replaced in any case.
                if (processName != null) {
                    processInfo.processName = processName;
                    processInfo.importanceReasonCode = 0;
                    processInfo.importanceReasonPid = 0;
                    processInfo.importanceReasonComponent = null;
                }
                processInfo.uid = ActivityManagerProxy.getInstance().getUidByPid2(processInfo.pid);
                processInfo.pkgList = pkgList.toArray(new String[0]);
            }
            return ret;
        }
    }

    /**
     * Rewrites broadcasts from a plugin into stub broadcast intents, using these indices: intent
     * 1, resolved type 2 and required permissions 7. Apart from the shifted indices, it matches
     * BroadcastIntentWithFeature.
     */
    static class BroadcastIntent extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                Intent intent = (Intent) args[1];
                String type = (String) args[2];
                intent.setDataAndType(intent.getData(), type);
                intent = filterShortcutIntent(intent);
                if (intent == null) {
                    return 0;
                }
                if ("com.usercenter.action.receiver.account_login".equals(intent.getAction())) {
                    String selfPkg = ActivityManagerProxy.getInstance().getBridgeSenderHostPkg2();
                    if (StringUtils.isNotEmpty(selfPkg) && "com.oppo.usercenter".equals(intent.getPackage())) {
                        intent.setPackage(selfPkg);
                    }
                }
                args[1] = intent;
                if (args[7] instanceof String || args[7] instanceof String[]) {
                    args[7] = null;
                }
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        /**
         * Returns null for the three shortcut actions, which callers then drop with result 0.
         * Every other intent is converted by IntentUtils.toStubBroadcastIntent.
         */
        public Intent filterShortcutIntent(Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.CREATE_SHORTCUT".equals(action) || "com.android.launcher.action.INSTALL_SHORTCUT".equals(action) || "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(action)) {
                return null;
            }
            return IntentUtils.toStubBroadcastIntent(intent);
        }

        @Override
        public String getMethodName() {
            return "broadcastIntent";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Passes the call to the real method unchanged, but only while in a plugin process.
     */
    static class CrashApplication extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "crashApplication";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Plugin apps are killed by package through ActivityManagerProxy. The system is never asked,
     * and 0 is always returned.
     */
    static class ForceStopPackage extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            final String pkg = (String) args[0];
            ActivityManagerProxy.getInstance().killAppByPkg2(pkg);
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "forceStopPackage";
        }
    }

    /**
     * Any Exception from the base hook is printed and TRUE is returned, so callers see the mode as
     * entered.
     */
    private static class EnterPictureInPictureMode extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return super.invokeOriginal(who, method, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.TRUE;
        }
    }

    /**
     * Runs the full StartActivity logic under the start-and-wait name.
     */
    static class StartActivityAndWait extends StartActivity {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "startActivityAndWait";
        }
    }

    /**
     * Decides where each activity start goes. It may go to the system unchanged, to the system
     * with a rewritten intent (chooser, bridge, or file URIs swapped for stub ones), or to
     * ActivityManagerProxy.startActivity2 for plugin activities. Return values follow the system's
     * int codes: 0 and -1 are returned directly when a start is refused here.
     */
    static class StartActivity extends MethodHook {
        /**
         * Per hook instance, so on S each StartActivity subclass instance asks HookFactory to
         * rehook ActivityClientHook once, on its own first call.
         */
        boolean firstCall = true;

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                if (firstCall && BuildCompat.isS()) {
                    firstCall = false;
                    HookFactory.getInstance().rehook(ActivityClientHook.class);
                }
                // Without an Intent among the arguments (indexOfType with 1) the call returns -1
                // and nothing is started.
                int intentIndex = ArgUtils.indexOfType(args, Intent.class, 1);
                if (intentIndex < 0) {
                    return -1;
                }
                // From R, a String at index 1 is replaced with the host package before any other
                // check.
                if (BuildCompat.isR() && args[1] != null && args[1] instanceof String) {
                    args[1] = getHostPackageName();
                }
                Intent newIntent;
                Intent intent = (Intent) args[intentIndex];

                int resultToIndex = ArgUtils.indexOfType(args, IBinder.class, 2);
                IBinder resultTo = resultToIndex >= 0 ? (IBinder) args[resultToIndex] : null;

                Bundle bundle = ArgUtils.getFirst(args, Bundle.class);
                int requestCode = 0;
                String resultWho = null;
                // The result binder is the IBinder found by indexOfType with 2. When it exists,
                // the String after it is resultWho and the int after that is the request code.
                if (resultTo != null) {
                    resultWho = (String) args[resultToIndex + 1];
                    requestCode = (int) args[resultToIndex + 2];
                }
                // In the main process, an intent whose bridge-sender extra is missing or 0 never
                // takes the plugin path. At most it is re-bridged to a callback component and sent
                // to the base hook. An intent carrying the extra has it removed and goes on like a
                // plugin start.
                if (isMainProcess()) {
                    boolean isReBridge = intent.getIntExtra(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_START_ACTIVITY, 0) == 0;
                    if (isReBridge) {
                        ComponentName component = intent.resolveActivity(ChaosCore.getInstance().getPackageManager());
                        if (component != null && !component.getPackageName().equals(ChaosRuntime.PLUGIN_PACKAGE)
                                && PluginBridge.isCallbackComponent(component)) {
                            String bridgeSender = ActivityManagerProxy.getInstance().getBridgeSenderHostPkg2();
                            if (StringUtils.isNotEmpty(bridgeSender)) {
                                newIntent = PluginBridge.createReBridgeIntent(intent, requestCode, bundle, bridgeSender);
                                args[intentIndex] = newIntent;
                                return super.invokeOriginal(who, method, args);
                            }
                        }
                        return super.invokeOriginal(who, method, args);
                    } else {
                        intent.removeExtra(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_START_ACTIVITY);
                    }
                }
                // Home launches and intents that IntentUtils lets pass through go to the system
                // unchanged.
                if (Intent.ACTION_MAIN.equals(intent.getAction())
                        && intent.hasCategory(Intent.CATEGORY_HOME)) {
                    return method.invoke(who, args);
                }
                if (IntentUtils.shouldPassThrough(intent)) {
                    return method.invoke(who, args);
                }
                String resolvedType = (String) args[intentIndex + 1];

                intent.setDataAndType(intent.getData(), resolvedType);
                // An explicit package that is not allowed returns 0 without starting anything.
                if (intent.getPackage() != null && !isAllowedPackage(intent.getPackage())) {
                    return 0;
                }

                // A chooser intent is sent to ChooserActivity. The original options, resultWho,
                // request code and result binder travel in extras, and the action is cleared so
                // the explicit component alone decides the target.
                if (ChooserActivity.check(intent)) {
                    IntentUtils.prepareChooserIntent(intent);
                    args[intentIndex] = intent;

                    Bundle extra = new Bundle();
                    extra.putBundle("android.intent.extra.virtual.data", bundle);
                    extra.putString("android.intent.extra.virtual.who", resultWho);
                    extra.putInt("android.intent.extra.virtual.request_code", requestCode);
                    BundleBinders.putBinder(extra, "chaos|ibinder|resultTo", resultTo);
                    intent.setComponent(new ComponentName(getContext(), ChooserActivity.class.getName()));
                    intent.setAction(null);
                    intent.putExtras(extra);
                    return method.invoke(who, args);
                }
                // For a view intent with no specific target, the first match decides. An auth
                // component gets a bridge intent, and a hidden package stops this branch.
                // Otherwise the data URI is swapped via StubFileProvider and the system starts it.
                if (IntentUtils.isEmptyActionView(intent)) {
                    Log.e("Stub_Chaos-AM", "测试Bridge isEmptyActionView " + intent);
                    boolean isAuth = false;
                    boolean isHidden = false;
                    List<ResolveInfo> results = ChaosCore.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                    if (results != null && results.size() > 0) {
                        ActivityInfo activityInfo = results.get(0).activityInfo;
                        ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
                        if (PluginBridge.isAuthComponent(intent, component)) {
                            newIntent = PluginBridge.createBridgeIntent(intent, requestCode, bundle, component, resultTo);
                            args[intentIndex] = newIntent;
                            isAuth = true;
                        } else {
                            isHidden = isPackageHidden(activityInfo.packageName);
                        }
                    }
                    // A bridged start, or one whose first match is in a hidden package, falls
                    // through to the general path below.
                    if (!isAuth && !isHidden) {
                        Uri fakeUri = StubFileProvider.getFakeAuthor(intent.getData());
                        intent.setData(fakeUri);
                        args[intentIndex] = intent;
                        return method.invoke(who, args);
                    }
                }
                // From 18 on, the calling package before the Intent is replaced with the host
                // package; where the calling feature id sits between them (IActivityTaskManager),
                // the package is the String before that.
                if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Class<?>[] types = method.getParameterTypes();
                    int packageIndex = intentIndex > 1 && types[intentIndex - 2] == String.class ? intentIndex - 2 : intentIndex - 1;
                    args[packageIndex] = getHostPackageName();
                }
                // A settings intent with a package: URI is repointed at the host package, for
                // example package:<host package>.
                if ("package".equals(intent.getScheme()) && intent.getData() != null && intent.getAction() != null && intent.getAction().startsWith("android.settings.")) {
                    intent.setData(Uri.parse("package:" + getHostPackageName()));
                }

                // ChaosCore resolves the intent among plugin activities. Null means no plugin
                // activity matches, and the system-resolution branch below handles the start.
                ActivityInfo info = ChaosCore.getInstance().resolveActivityInfo(intent);

                if (info != null) {
                    {
                        // A callback component outside the current plugin package is re-bridged to
                        // the recorded bridge-sender host package, when there is one.
                        if (!info.packageName.equals(ChaosRuntime.PLUGIN_PACKAGE) && PluginBridge.isCallbackComponent(new ComponentName(info.packageName, info.name))) {
                            String bridgeSender = ActivityManagerProxy.getInstance().getBridgeSenderHostPkg2();
                            if (StringUtils.isNotEmpty(bridgeSender)) {
                                newIntent = PluginBridge.createReBridgeIntent(intent, requestCode, bundle, bridgeSender);
                                args[intentIndex] = newIntent;
                            }
                        }
                    }

                    // A plugin activity whose package is not allowed returns 0.
                    if (!isAllowedPackage(info.packageName)) {
                        return 0;
                    }
                    final PluginInfo pluginInfo = ChaosCore.getInstance().getPluginInfo2(info.applicationInfo.packageName);
                    // ABI checks for plugins. In a 32-bit process not hosted by the 32-bit support
                    // package, a plugin with abiType 0 shows the first tip when it is the current
                    // plugin and then still starts. Another such plugin is refused with 0 after
                    // the install tip, unless a 64-bit stub exists.
                    if (!ChaosRuntime.is64BitProcess && !StubManifest.STUB_32BIT_SUPPORT_PKG.equals(getHostPackageName())) {
                        if (pluginInfo != null && pluginInfo.abiType == 0) {
                            if (ChaosRuntime.PLUGIN_PACKAGE.equals(pluginInfo.packageName)) {
                                startTipFixPluginActivity(pluginInfo);
                            } else if (!ChaosCore.getInstance().has64BitStub()) {
                                ChaosRuntime.sUIHandler.post(() -> startTipInstallPluginActivity(pluginInfo));
                                return 0;
                            }
                        }
                    } else if (pluginInfo != null && pluginInfo.abiType == 1
                            && !StubManifest.STUB_64BIT_SUPPORT_PKG.equals(getHostPackageName())
                            && !ChaosCore.getInstance().has32BitStub()) {
                        // In the other case, a plugin with abiType 1 is refused with 0 when the
                        // host is not the 64-bit support package and no 32-bit stub is present.
                        // The current plugin gets the first tip and any other plugin gets the
                        // install tip.
                        if (ChaosRuntime.PLUGIN_PACKAGE.equals(pluginInfo.packageName)) {
                            startTipFixPluginActivity(pluginInfo);
                        } else {
                            ChaosRuntime.sUIHandler.post(() -> startTipInstallPluginActivity(pluginInfo));
                        }
                        return 0;
                    }
                }
                // Targets that are not plugin activities are resolved by the platform package
                // manager. When nothing resolves, the call returns -1.
                if (info == null) {
                    ResolveInfo resolveInfo = ChaosCore.getInstance().getPackageManager().resolveActivity(intent, 0);
                    if (resolveInfo != null && resolveInfo.activityInfo != null) {
                        ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        if (!component.getPackageName().equals(ChaosRuntime.PLUGIN_PACKAGE)) {
                            if (PluginBridge.isCallbackComponent(component)) {
                                String bridgeSender = ActivityManagerProxy.getInstance().getBridgeSenderHostPkg2();
                                if (StringUtils.isNotEmpty(bridgeSender)) {
                                    newIntent = PluginBridge.createReBridgeIntent(intent, requestCode, bundle, bridgeSender);
                                    args[intentIndex] = newIntent;
                                }
                            }
                            if (PluginBridge.isAuthComponent(intent, component)) {
                                newIntent = PluginBridge.createBridgeIntent(intent, requestCode, bundle, component, resultTo);
                                args[intentIndex] = newIntent;
                            }
                        }

                        // Except for VIEW intents, a target outside the allowed packages returns
                        // -1.
                        if (!"android.intent.action.VIEW".equals(intent.getAction())
                                && !isAllowedPackage(component.getPackageName())) {
                            return -1;
                        }
                        try {
                            // The intent in args is edited here, which may already be a bridge
                            // intent. Each action below swaps file URIs for StubFileProvider ones.
                            // A failure while editing is printed, and the system is still called.
                            if ("android.media.action.IMAGE_CAPTURE".equals(intent.getAction())) {
                                Intent getIntent = (Intent) args[intentIndex];
                                ClipData clip = getIntent.getClipData();
                                if (clip != null) {
                                    ReflectUtils clipdataReflect = ReflectUtils.on(clip);
                                    ArrayList<ClipData.Item> clips = (ArrayList<ClipData.Item>) clipdataReflect.get("mItems");
                                    if (clips != null) {
                                        for (ClipData.Item cl : clips) {
                                            Uri uri = cl.getUri();
                                            if (ChaosRuntime.SDCARD_VIRTUAL) {
                                                String checePath = uri.getPath();
                                                if (checePath.startsWith("/storage/emulated/0/") && !checePath.startsWith("/storage/emulated/0/dk_sdcard/") && !checePath.startsWith(VirtualDirs.getSdcardDir().getAbsolutePath())) {
                                                    String newPath = checePath.substring(20);
                                                    uri = Uri.parse("file://" + VirtualDirs.getSdcardDir().getAbsolutePath() + "/" + newPath);
                                                }
                                            }
                                            ReflectUtils.on(cl).set("mUri", StubFileProvider.getFakeAuthor(uri));
                                        }
                                    }
                                    clipdataReflect.set("mItems", clips);
                                }

                                Bundle extras = getIntent.getExtras();
                                if (extras != null) {
                                    // For the output extra, the order is reversed: the URI goes
                                    // through getFakeAuthor first, and the virtual-sdcard remap is
                                    // applied to the result.
                                    Uri uri = (Uri) extras.get("output");
                                    Uri fakeUri = StubFileProvider.getFakeAuthor(uri);
                                    if (ChaosRuntime.SDCARD_VIRTUAL) {
                                        String checePath = fakeUri.getPath();
                                        if (checePath.startsWith("/storage/emulated/0/") && !checePath.startsWith("/storage/emulated/0/dk_sdcard/") && !checePath.startsWith(VirtualDirs.getSdcardDir().getAbsolutePath())) {
                                            String newPath = checePath.substring(20);
                                            fakeUri = Uri.parse("file://" + VirtualDirs.getSdcardDir().getAbsolutePath() + "/" + newPath);
                                        }
                                    }
                                    getIntent.putExtra("output", fakeUri);
                                }

                                args[intentIndex] = getIntent;
                            } else if ("com.android.camera.action.CROP".equals(intent.getAction())) {
                                Intent getIntent = (Intent) args[intentIndex];
                                Uri uri = getIntent.getData();
                                Uri fakeUri = StubFileProvider.getFakeAuthor(uri);
                                getIntent.setData(fakeUri);
                                Bundle extras = getIntent.getExtras();
                                if (extras != null) {
                                    Object output = extras.get("output");
                                    if (output != null && Uri.class.isInstance(output)) {
                                        uri = (Uri) output;
                                        fakeUri = StubFileProvider.getFakeAuthor(uri);
                                        if (ChaosRuntime.SDCARD_VIRTUAL) {
                                            String checePath = fakeUri.getPath();
                                            if (checePath.startsWith("/storage/emulated/0/") && !checePath.startsWith("/storage/emulated/0/dk_sdcard/") && !checePath.startsWith(VirtualDirs.getSdcardDir().getAbsolutePath())) {
                                                String newPath = checePath.substring(20);
                                                fakeUri = Uri.parse("file://" + VirtualDirs.getSdcardDir().getAbsolutePath() + "/" + newPath);
                                            }
                                        }
                                        getIntent.putExtra("output", fakeUri);
                                    }
                                }
                                args[intentIndex] = getIntent;
                            } else if ("android.intent.action.VIEW".equals(intent.getAction())) {
                                Intent getIntent = (Intent) args[intentIndex];
                                Uri uri = getIntent.getData();
                                Uri fakeUri = StubFileProvider.getFakeAuthor(uri);
                                getIntent.setData(fakeUri);

                                args[intentIndex] = getIntent;
                            } else if ("android.settings.APP_NOTIFICATION_SETTINGS".equals(intent.getAction())) {
                                // For notification-settings intents,
                                // StubIntents.replacePackageExtras rewrites the package extras.
                                StubIntents.replacePackageExtras(intent);
                            } else if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.P && "android.intent.action.SEND".equals(intent.getAction())) {
                                // From P, each item URI of a SEND intent's clip data is swapped
                                // via StubFileProvider, and read and write grant flags are added.
                                // The clip data is read without a null check, so a failure there
                                // lands in the catch above.
                                Intent getIntent = (Intent) args[intentIndex];
                                ClipData clip = getIntent.getClipData();
                                int count = clip.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    ClipData.Item item = clip.getItemAt(i);
                                    ReflectUtils itemReflect = ReflectUtils.on(item);
                                    Uri uri = (Uri) itemReflect.get("mUri");
                                    if (uri != null) {
                                        Uri fakeUri = StubFileProvider.getFakeAuthor(uri);
                                        itemReflect.set("mUri", fakeUri);
                                    }
                                }
                                getIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else if ("android.intent.action.INSTALL_PACKAGE".equals(intent.getAction())) {
                                Uri uri = intent.getData();
                                if (uri != null) {
                                    Uri fakeUri = StubFileProvider.getFakeAuthor(uri);
                                    intent.setData(fakeUri);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return method.invoke(who, args);
                    }
                    return -1;
                }
                // Plugin activities are started by ActivityManagerProxy.startActivity2 with the
                // original intent and the resolved ActivityInfo. Its int result is returned as-is.
                int result = ActivityManagerProxy.getInstance().startActivity2(intent, info, resultTo, bundle, resultWho, requestCode);
                if (result != 0) {
                    // After a non-zero result, a caller waiting with a positive request code gets
                    // a result without data through ActivityManagerProxy, so it is not left
                    // waiting for one.
                    if (resultTo != null && requestCode > 0) {
                        ActivityManagerProxy.getInstance().sendResultWithoutData(resultTo, resultWho, requestCode);
                    }
                }
                return result;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Active in plugin processes and in the main process. In the main process, the
         * bridge-extra check near the top limits what it does.
         */
        @Override
        public boolean isEnabled() {
            return isPluginProcess()
                    || isMainProcess();
        }

        @Override
        public String getMethodName() {
            return "startActivity";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The current user is always a UserInfo built by reflection with id 0, name "user" and the
     * flags value 1. Null is returned if that construction fails.
     */
    static class GetCurrentUser extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return UserInfo.ctor.newInstance(0, "user", 1);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A request to kill the host package's background processes returns null without reaching the
     * system. Any other package, or a failure reading the argument, goes to the base hook.
     */
    static class KillBackgroundProcesses extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                final String packageName = (String) args[0];
                if (ChaosCore.getInstance().getHostPackageName().equals(packageName)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "killBackgroundProcesses";
        }
    }

    static class CheckGrantUriPermission extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "checkGrantUriPermission";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static class GetPackageScreenCompatMode extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                MethodArgs.takeFirstMatchingString(args);
                return method.invoke(who, args);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getPackageScreenCompatMode";
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Always answered by ActivityManagerProxy for the token, even when it has no record; the
     * system is never asked.
     */
    static class GetActivityClassForToken extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];

            return ActivityManagerProxy.getInstance().getActivityClassForToken2(token);
        }

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public String getMethodName() {
            return "getActivityClassForToken";
        }
    }

    /**
     * Runs the full StartActivity logic under the start-with-config name.
     */
    static class StartActivityWithConfig extends StartActivity {
        @Override
        public String getMethodName() {
            return "startActivityWithConfig";
        }
    }

    /**
     * Runs the full StartActivity logic; only getMethodName returns this name.
     */
    static class StartNextMatchingActivity extends StartActivity {
        @Override
        public String getMethodName() {
            return "startNextMatchingActivity";
        }
    }
}

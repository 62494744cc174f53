/*
 * Intercepts messages sent to the main ActivityThread handler by installing itself as that
 * handler's mCallback, so that stub activity launches are rewritten to the real plugin activity
 * before the framework acts on them. handleMessage compares message.what with codes the
 * constructor resolves once, and handles launches directly on older releases or through the
 * execute-transaction message on newer ones. If the plugin process or application is not ready, it
 * re-posts a copy of the launch at the front of the queue and consumes the original. After its own
 * handling it passes the message on to a chained callback. Because other code can replace
 * mCallback, it re-inserts itself again and again.
 */
package com.welrovex.chaos.plugin.hook.android.am;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.parcel.IntentInfoParcel;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.hook.base.Hook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;
import com.welrovex.chaos.plugin.stub.StubService;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityThread;
import ref.android.app.IActivityManager;
import ref.android.app.ResultInfo;
import ref.android.app.servertransaction.ClientTransaction;
import ref.android.app.servertransaction.ClientTransactionHandler;
import ref.android.app.servertransaction.LaunchActivityItem;
import ref.android.app.servertransaction.TopResumedActivityChangeItem;
import ref.android.content.res.CompatibilityInfo;

/**
 * Serves as both the handler callback and the Hook entry point; hook() installs it, and
 * injectCallback keeps it at the head of the handler's callback chain.
 */
public class HCallbackStub implements Handler.Callback, Hook {

    /**
     * Created lazily by getInstance. Creating it also fills the static message codes, so those
     * codes are only valid once an instance exists.
     */
    private static HCallbackStub instance;

    /**
     * Guards handleMessage against re-entry. While it is set, a nested call returns false so the
     * handler falls back to its own handling; the finally block clears it.
     */
    private boolean handling = false;
    /**
     * A callback found on the handler in place of this one during injectCallback. It gets the
     * message after this hook's handling and takes priority over originalCallback.
     */
    private Handler.Callback newCallback;

    /**
     * The handler callback captured at construction or in hook(). It is used only when newCallback
     * is null.
     */
    private Handler.Callback originalCallback;
    /**
     * These are the H message codes compared with message.what. Where the constructor stores -1,
     * the matching branch is treated as not applicable on that release.
     */
    private static int launchActivityCode;
    private static int executeTransactionCode;
    private static int createServiceCode;
    private static int sendResultCode;
    private static int scheduleCrashCode;

    private HCallbackStub() {
        // On Pie or later, or on an O_MR1 preview build, four codes are fixed values.
        // EXECUTE_TRANSACTION is read reflectively, with a fixed fallback used if the read throws.
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.P ||
                (ChaosRuntime.SDK_INT == Build.VERSION_CODES.O_MR1 && ChaosRuntime.PREVIEW_SDK_INT > 0)) {
            launchActivityCode = 100;
            createServiceCode = 114;
            sendResultCode = 108;
            scheduleCrashCode = 134;

            try {
                executeTransactionCode = ActivityThread.H.EXECUTE_TRANSACTION.get();
            }catch (Exception e) {
                e.printStackTrace();
                executeTransactionCode = 159;
            }
        } else {
            try {
                // Older releases read each code from ActivityThread.H. SCHEDULE_CRASH may be
                // absent, which gives -1. If any read throws, every code is reset to the fixed
                // values together.
                launchActivityCode = ActivityThread.H.LAUNCH_ACTIVITY.get();
                createServiceCode = ActivityThread.H.CREATE_SERVICE.get();
                sendResultCode = ActivityThread.H.SEND_RESULT.get();
                scheduleCrashCode = ActivityThread.H.SCHEDULE_CRASH != null ? ActivityThread.H.SCHEDULE_CRASH.get() : -1;
                executeTransactionCode = -1;
            } catch (Exception e) {
                e.printStackTrace();
                launchActivityCode = 100;
                createServiceCode = 114;
                sendResultCode = 108;
                scheduleCrashCode = 134;
                executeTransactionCode = -1;
            }
        }
        // Runs before hook() replaces mCallback, so it records whatever callback the handler had
        // beforehand.
        originalCallback = getOriginalCallback();
    }

    private static Handler getActivityHandler() {
        // Reads the mH handler field from the runtime's ActivityThread; every install and re-post
        // in this class goes through this handler.
        return ActivityThread.mH.get(ChaosRuntime.activityThread);
    }

    public static HCallbackStub getInstance() {
        if (instance == null) {
            instance = new HCallbackStub();
        }
        return instance;
    }

    /**
     * Returns null both when the handler has no callback and when reflection throws, so callers
     * cannot tell these two cases apart.
     */
    private static Handler.Callback getOriginalCallback() {
        try {
            Handler activityHandler = getActivityHandler();
            return ref.android.os.Handler.mCallback.get(activityHandler);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returning true lets the message continue to the chained callback or the default handling.
     * Returning false makes handleMessage return true, which consumes the message.
     */
    private boolean handleExecuteTransaction(Message message) {
        try {
            Object transaction = message.obj; // ClientTransaction
            // If a reflected field or method is unavailable on this release, record stays null and
            // the code takes the launch path below.
            Object binder = ClientTransaction.mActivityToken != null ? ClientTransaction.mActivityToken.get(transaction) : null;
            Object record = binder != null && ClientTransactionHandler.getActivityClient != null ? ClientTransactionHandler.getActivityClient.invoke(ChaosRuntime.activityThread, binder) : null;
            List<Object> lifecycleItems = ClientTransaction.mActivityCallbacks.get(transaction);
            // With no ActivityClientRecord for the token, the activity is not yet known to
            // ActivityThread. Only a transaction whose first callback item is a LaunchActivityItem
            // is rewritten.
            if (record == null) {
                if (lifecycleItems != null && !lifecycleItems.isEmpty()) {
                    Object item = lifecycleItems.get(0);
                    if (item.getClass() == LaunchActivityItem.TYPE) {
                        return handleLaunchActivity(message, item);
                    }
                }
                return true;
            }

                // On Q and later, a top-resumed change that matches the record's current state is
                // dropped. For example, if the record is already top and onTop=true, false is
                // returned and handleMessage consumes the message.
                if (BuildCompat.isQ() && lifecycleItems != null && !lifecycleItems.isEmpty()) {
                    Object item = lifecycleItems.get(0);
                    if (item.getClass() == TopResumedActivityChangeItem.TYPE) {
                        try {
                            if (TopResumedActivityChangeItem.mOnTop != null) {
                                boolean onTop = TopResumedActivityChangeItem.mOnTop.get(item);
                                if (onTop == ActivityThread.ActivityClientRecord.isTopResumedActivity.get(record)) {
                                    Log.e("HCallbackStub", "Activity top position already set to onTop=" + onTop);
                                    return false;
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            // For one listed plugin package, permission results carried in ActivityResultItem
            // entries are patched before delivery. For another listed package, execute-transaction
            // messages with a known record are consumed.
            String processName = PluginImpl.get().getPluginPackage();
            if ("com.ss.android.ugc.aweme".equals(processName)) {
                // 抖音特殊处理 android.content.pm.action.REQUEST_PERMISSIONS发送intArray=[] null
                // TODO 最好找找相似进行全部纠正
                if (lifecycleItems != null && lifecycleItems.size() > 0) {
                    for (Object item : lifecycleItems) {
                        // 在ActivityThread android.app.servertransaction.ActivityResultItem对应的是 ResultData results
                        if ("android.app.servertransaction.ActivityResultItem".equals(item.getClass().getCanonicalName())) {
                            // The item class is matched by name and its list is read by field
                            // name, because the code has no typed reflection entry for it here.
                            List<Object> resultInfoList = (List<Object>) ReflectUtils.on(item).get("mResultInfoList");
                            if (resultInfoList != null) {
                                for (Object resultInfo : resultInfoList) {
                                    String resultStr = "resultCode=" + ResultInfo.mResultCode.get(resultInfo);
                                    Intent data = ResultInfo.mData.get(resultInfo);
                                    if (data != null) {
                                        String action = data.getAction();
                                        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
                                            Bundle extras = data.getExtras();
                                            if (extras != null) {
                                                for (String key : extras.keySet()) {
                                                    Object o = extras.get(key);
                                                    // An empty int[] extra is replaced with new int[1],
                                                    // which is {0}. For example, an empty results array
                                                    // becomes {0}.
                                                    if (int[].class.isInstance(o)) {
                                                        int[] intArray = extras.getIntArray(key);
                                                        if (intArray == null || intArray.length == 0) {
                                                            extras.putIntArray(key, new int[1]);
                                                        }
                                                        resultStr += "," + key + "(int[" + intArray.length + "])=" + Arrays.toString(intArray);

                                                    } else if (String[].class.isInstance(o)) {
                                                        String[] strArray = (String[]) o;
                                                        if (strArray == null || strArray.length == 0) {
                                                            // On this path an empty String[] becomes a
                                                            // one-element array holding null. The SEND_RESULT
                                                            // path uses {""} instead.
                                                            extras.putStringArray(key, new String[1]);
                                                        }
                                                        resultStr += "," + key + "(String[" + strArray.length + "])=" + Arrays.toString(strArray);
                                                    }
                                                    resultStr += "," + key + "=" + o;
                                                }
                                                // Intent.getExtras returns a copy of the Bundle, so
                                                // the patched Bundle must be written back into
                                                // mExtras. Without that, the replacements would be
                                                // lost.
                                                ReflectUtils.on(data).set("mExtras", extras);
                                                ResultInfo.mData.set(resultInfo, data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("com.MobileTicket".equals(processName)) {
                // Returning false here makes handleMessage consume the message, so the framework
                // never executes this transaction.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is also reached after an exception is logged, so a failure passes the message
        // through unchanged.
        return true;
    }

    /**
     * Counts consecutive re-posts made while the plugin process record is missing, and is reset
     * once that record exists. Trace: the first and second misses give 1 and 2, both below 3, so
     * the launch is re-posted. The third miss gives 3, so the launch passes through unchanged.
     */
    int retryCount = 0;

    /**
     * On newer releases msg.obj is the ClientTransaction and the item is its LaunchActivityItem;
     * on older ones the item is the ActivityClientRecord. Returns false only after re-posting a
     * copy of msg.
     */
    private boolean handleLaunchActivity(Message msg, Object clientTransactionItem) {

        Intent stubIntent;
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.P ||
                (ChaosRuntime.SDK_INT == Build.VERSION_CODES.O_MR1 && ChaosRuntime.PREVIEW_SDK_INT > 0)) {
            stubIntent = LaunchActivityItem.mIntent.get(clientTransactionItem);

        } else {
            stubIntent = ActivityThread.ActivityClientRecord.intent.get(clientTransactionItem);
        }

        // The stub intent carries the encoded plugin intent and ActivityInfo. A null decoded
        // intent means the launch is passed through untouched.
        IntentInfoParcel intentInfoParcel = new IntentInfoParcel(stubIntent);
        if (intentInfoParcel.intent == null) {
            //非ChaosCore启动的Activity
            return true;
        }
        // 到达这里代表由Chaos启动的Activity
        IBinder token = null;
        try {
            if (BuildCompat.isPie()) {
                token = ClientTransaction.mActivityToken != null ? ClientTransaction.mActivityToken.get(msg.obj) : null;
            } else {
                token = ActivityThread.ActivityClientRecord.token.get(clientTransactionItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        ChaosCore.getActivityByToken(token);
        // The task lookup, onActivityCreated2 and the orientation request below all depend on this
        // token.
        if (token == null) {
            System.exit(0);
        }

        ActivityInfo pluginInfo = intentInfoParcel.info;
        // If the plugin package is unknown or not allowed, the stub launch proceeds unchanged.
        // Otherwise the process is restarted and the launch retried, up to the retryCount limit.
        if (PluginImpl.get().getProcessRecord() == null) {
            //等待插件进程启动

            PluginInfo pluginConfig = ChaosCore.getInstance().getPluginInfo2(pluginInfo.packageName);
            if (pluginConfig == null) {
                return true;
            }
            if (!MethodHook.isAllowedPackage(pluginConfig.packageName)) {
                return true;
            }
            retryCount++;
            if (retryCount < 3) {
                ActivityManagerProxy.getInstance().processRestarted2(pluginInfo.packageName, pluginInfo.processName);
                Handler activityHandler = getActivityHandler();
                // Message.obtain(msg) copies what, obj and target, so the copy reaches this same
                // handler first. Returning false consumes the original, so the launch runs only
                // once.
                Message newMessage = Message.obtain(msg);
                activityHandler.sendMessageAtFrontOfQueue(newMessage);
                return false;
            } else {
                String cur = pluginInfo.processName;
                String key = pluginInfo.packageName;
            }
            return true;
        }
        // Reset here so that a later launch gets the full number of retries again.
        retryCount = 0;

        // 等待插件ClassLoader启动


        if (!PluginImpl.get().isApplicationBound()) {
            if (!MethodHook.isAllowedPackage(pluginInfo.packageName)) {
                return true;
            }
            // Binds the plugin application, then retries the launch through a front-of-queue copy.
            // The next pass only moves beyond this check once isApplicationBound reports true.
            PluginImpl.get().bindApplication(pluginInfo.packageName, pluginInfo.processName);

            Handler pluginThread = getActivityHandler();
            Message newMsg = Message.obtain(msg);
            pluginThread.sendMessageAtFrontOfQueue(newMsg);
            return false;
        }

        // The task id is queried with the stub's token and then passed to onActivityCreated2
        // together with the plugin's task affinity and launch mode.
        int realTaskId = IActivityManager.getTaskForActivity.invoke(
                ActivityManagerNative.getDefault.invoke(),
                token, false);

        Intent pluginIntent = intentInfoParcel.intent;
        ChaosCore.getInstance().getHostPackageName();

        IntentUtils.buildTargetIntent(intentInfoParcel.intent, pluginInfo);
        ActivityManagerProxy.getInstance().onActivityCreated2(IntentUtils.buildTargetIntent(intentInfoParcel.intent, pluginInfo), intentInfoParcel.caller, token, pluginInfo, pluginIntent, IntentUtils.getTaskAffinity(pluginInfo), realTaskId, pluginInfo.launchMode, intentInfoParcel.intent.getFlags(), intentInfoParcel.resultTo);
        // Gives the plugin's class loader to the extras, so that Parcelable classes defined by the
        // plugin can be unmarshalled when the activity reads them.
        pluginIntent.setExtrasClassLoader(PluginImpl.get().getPluginClassLoader());

        // Replacing the item's intent and ActivityInfo makes ActivityThread instantiate the plugin
        // activity instead of the stub.
        if (BuildCompat.isPie()) {
            LaunchActivityItem.mIntent.set(clientTransactionItem, pluginIntent);
            LaunchActivityItem.mInfo.set(clientTransactionItem, pluginInfo);

        } else {
            ActivityThread.ActivityClientRecord.intent.set(clientTransactionItem, pluginIntent);
            ActivityThread.ActivityClientRecord.activityInfo.set(clientTransactionItem, pluginInfo);
        }
        // The framework runs preExecute before posting the transaction message, so at that point
        // it still saw the stub values. Calling it again here applies the replaced intent and
        // info.
        if (BuildCompat.isS() && LaunchActivityItem.preExecute != null) {
            LaunchActivityItem.preExecute.invoke(clientTransactionItem, ChaosRuntime.activityThread, token);
        }

        // The system applied the stub's declared orientation, so the plugin's declared orientation
        // is requested explicitly for the token.
        int targetOrientation = pluginInfo.screenOrientation;
        if (targetOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            AppInstrumentation.getOrientationStr(targetOrientation);
            IActivityManager.setRequestedOrientation.invoke(ActivityManagerNative.getDefault.invoke(), token, pluginInfo.screenOrientation);
        }
        return true;
    }

    /**
     * Puts this instance back at the head of the handler's callback chain and then ensures the
     * instrumentation hook. It returns early if this instance is already installed.
     */
    public void injectCallback() {
        try {
            Handler.Callback originCall = getOriginalCallback();
            if (originCall != null) {
                if (HCallbackStub.class.isInstance(originCall)) {
                    return;
                }
                // Finds a field of the replacing callback that points back to this instance and
                // sets it to originalCallback, so the chain does not loop back here. Only fields
                // declared on its own class are scanned, and only the first match is changed.
                Field[] declaredFields = originCall.getClass().getDeclaredFields();
                // 已经存在设置为其他对象的原来
                ReflectUtils reflectUtils = ReflectUtils.on(originCall);
                for (int i = 0; i < declaredFields.length; i++) {
                    if (reflectUtils.get(declaredFields[i].getName()) == this) {
                        reflectUtils.set(declaredFields[i].getName(), originalCallback);
                        break;
                    }
                }

                // The replacing callback becomes next in the chain, and this instance takes its
                // place on the handler.
                newCallback = originCall;

                Handler activityHandler = getActivityHandler();
                ref.android.os.Handler.mCallback.set(activityHandler, this);
                Log.i("HCallbackStub", "重新替换HCallback");
            } else {
                Handler activityHandler = getActivityHandler();

                ref.android.os.Handler.mCallback.set(activityHandler, this);
            }
        } catch (Exception e) {
            Log.i("HCallbackStub","异常");
            e.printStackTrace();
        }
        // Runs after every attempt to inject, including when an exception was logged.
        AppInstrumentation.getDefault().ensureInstrumentation(false);
    }


    @Override
    public boolean handleMessage(Message message) {
        injectCallback();

        // prevent re-entrant calls of handleMessage
        if (handling) {
            return false;
        }
        handling = true;
        try {
            if (launchActivityCode == message.what) {
                // This branch is used on older releases, where msg.obj is the
                // ActivityClientRecord. A false result means a copy was re-posted, so this message
                // is consumed.
                boolean result = handleLaunchActivity(message, message.obj);
                injectCallback();

                if (!result) {
                    return true;
                }
            } else  if (executeTransactionCode == message.what) {
                if (!handleExecuteTransaction(message)) {
                    return true;
                }
            } else if (createServiceCode == message.what) {
                // On R and later, for two listed plugin packages, a CREATE_SERVICE aimed at
                // StubService gets the plugin APK path added to the class loader of the LoadedApk
                // for the service's ApplicationInfo. Exceptions are ignored and service creation
                // continues.
                if (BuildCompat.isR()) {
                    String pluginPackage = PluginImpl.get().getPluginPackage();
                    if ("com.ss.android.ugc.aweme.lite".equals(pluginPackage) || "com.ss.android.lark.htone".equals(pluginPackage)) {
                        System.currentTimeMillis();
                        try {
                            ServiceInfo info = (ServiceInfo) ReflectUtils.on(message.obj).get("info");
                            if (info.name.contains(StubService.class.getCanonicalName())) {
                                Application application = PluginImpl.get().getPluginApplication();
                                if (application != null) {
                                    // ActivityThread.getPackageInfoNoCheck
                                    Configuration config = ChaosCore.getInstance().getContext().getResources().getConfiguration();
                                    // Builds the CompatibilityInfo from the host context's screen
                                    // layout and smallest width, because getPackageInfoNoCheck
                                    // requires one.
                                    Object compatInfo = CompatibilityInfo.ctor.newInstance(info.applicationInfo, config.screenLayout, config.smallestScreenWidthDp, false);
                                    Object pkgInfo = ActivityThread.getPackageInfoNoCheck.invoke(ChaosRuntime.activityThread, info.applicationInfo, compatInfo);
                                    ReflectUtils reflectUtils = ReflectUtils.on(pkgInfo);
                                    Object loader = reflectUtils.call("getClassLoader").get();
                                    if (loader instanceof PathClassLoader) {
                                        PluginInfo pluginInfo2 = ChaosCore.getInstance().getPluginInfo2(application.getPackageName());
                                        ReflectUtils.on(loader).callWithArgs("addDexPath", pluginInfo2.getApkPath());
                                        // Stores the extended loader back into mClassLoader and
                                        // reads it again through getClassLoader.
                                        reflectUtils.set("mClassLoader", loader);
                                        reflectUtils.call("getClassLoader").get();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            System.currentTimeMillis();
                        }
                    }
                }

            } else if (scheduleCrashCode == message.what) {
               // Logs the crash text as a RemoteException stack trace and returns true. As a
               // result the message never reaches the handler's own crash handling.
               String msg = (String) message.obj;
               RemoteException re = new RemoteException(msg);
               re.printStackTrace();
               return true;
            } else if (sendResultCode == message.what) {
                // Applies the same permission-result patch to ResultData for two listed packages.
                // Here an empty String[] becomes {""}.
                String processName = PluginImpl.get().getPluginPackage();
                if ("com.ss.android.ugc.aweme".equals(processName) || "com.bogokjvideo.videoline".equals(processName)) {
                    // 抖音特殊处理 android.content.pm.action.REQUEST_PERMISSIONS发送intArray=[] null
                    // TODO 最好找找相似进行全部纠正
                    if (message.obj != null) {
                        List<Object> results = ActivityThread.ResultData.results.get(message.obj);
                        if (results != null) {
                            for (Object resultInfo : results) {
                                String resultStr = "resultCode=" + ResultInfo.mResultCode.get(resultInfo);
                                Intent data = ResultInfo.mData.get(resultInfo);
                                if (data != null) {
                                    String action = data.getAction();
                                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
                                        Bundle extras = data.getExtras();
                                        if (extras != null) {
                                            for (String key : extras.keySet()) {
                                                Object o = extras.get(key);
                                                if (int[].class.isInstance(o)) {
                                                    int[] intArray = extras.getIntArray(key);
                                                    if (intArray == null || intArray.length == 0) {
                                                        extras.putIntArray(key, new int[1]);
                                                    }
                                                    resultStr += "," + key + "(int[" + intArray.length + "])=" + Arrays.toString(intArray);

                                                } else if (String[].class.isInstance(o)) {
                                                    String[] strArray = (String[]) o;
                                                    if (strArray == null || strArray.length == 0) {
                                                        extras.putStringArray(key, new String[]{""});
                                                    }
                                                    resultStr += "," + key + "(String[" + strArray.length + "])=" + Arrays.toString(strArray);
                                                }
                                                resultStr += "," + key + "=" + o;
                                            }
                                            ReflectUtils.on(data).set("mExtras", extras);
                                            ResultInfo.mData.set(resultInfo, data);
                                        }
                                    }
                                }
                            }
                        }
                        // Returns false without calling newCallback or originalCallback. The
                        // handler's own handleMessage then delivers the patched results.
                        return false;
                    }
                } else if ("com.MobileTicket".equals(PluginImpl.get().getPluginPackage())) {
                    // For this package, SEND_RESULT messages are consumed and no result is
                    // delivered.
                    return true;
                }
            }

            // Messages not consumed above reach the chained callback, with newCallback taking
            // priority. The flag is cleared before re-injecting, and the chained callback's result
            // is returned.
            boolean result = false;
            if (newCallback != null) {
                result = newCallback.handleMessage(message);
                handling = false;
                injectCallback();
                return result;
            }
            if (originalCallback != null) {
                result = originalCallback.handleMessage(message);
                handling = false;
                injectCallback();
                return result;
            }
            // With no chained callback, returning false leaves the message to the handler's own
            // handleMessage.
            return false;
        } catch (Throwable throwable) {
            // Any throwable is logged and the message falls through to the handler's default
            // handling.
            throwable.printStackTrace();
            return false;
        }finally {
            handling = false;
        }
    }

    @Override
    public void hook() {
        Handler.Callback callback = getOriginalCallback();
        if (callback != null) {
            originalCallback = callback;
        }
        Handler activityHandler = getActivityHandler();
        ref.android.os.Handler.mCallback.set(activityHandler, this);
    }

    @Override
    public boolean isHookFailed() {
        // Also reports failure when the current callback cannot be read, because
        // getOriginalCallback then returns null.
        return getOriginalCallback() != this;
    }

    @Override
    public void registerHookMethods() {

    }
}

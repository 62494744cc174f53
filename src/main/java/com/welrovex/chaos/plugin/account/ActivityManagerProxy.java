/*
 * Forwards activity, service, intent-sender, permission and process queries to a remote
 * IActivityManager, which is fetched from ServiceProxy on every call. Most methods wrap one remote
 * call and turn a caught exception into a fallback such as false, -1, null or an empty list, so
 * callers get a default instead of an error. A few break that pattern: initProcess2 hands failures
 * to ChaosRuntime.crash, removeIntentSender2 rethrows, and acquireProviderClient and
 * addIntentSender2 declare RemoteException. sendActivityResult, finishActivity and part of
 * checkPermission2 work locally on activities or permission lists without a remote call.
 */
package com.welrovex.chaos.plugin.account;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.ActivityFinisher;
import com.welrovex.chaos.helper.utils.PermissionUtils;
import com.welrovex.chaos.host.IActivityManager;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.BadgerInfo;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.PendingIntentData;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaosapp.application.BLYApplication;

import java.util.ArrayList;
import java.util.List;

import ref.android.app.ActivityThread;
import ref.android.content.ContentProviderNative;

public class ActivityManagerProxy {


    /**
     * Created eagerly when the class loads; the class has no other fields, so every caller shares
     * this stateless object.
     */
    private static final ActivityManagerProxy instance = new ActivityManagerProxy();


    public static ActivityManagerProxy getInstance() {
        return instance;
    }

    /**
     * Any Exception, not only RemoteException, is caught and printed, so a failed delayed start is
     * invisible to the caller.
     */
    public void startAppDelay(String packageName,int delay){
        try {
            getActivityManager().starAppDelay(packageName,delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int initProcess2(String hostPkg, String chaosPkg) {
        try {
            return getActivityManager().initProcess(hostPkg, chaosPkg);
        } catch (RemoteException e) {
            // There is no local default here: the value comes from ChaosRuntime.crash(e), cast to
            // Integer and unboxed to int.
            return (Integer) ChaosRuntime.crash(e);
        }
    }

    public boolean isAppPid2(int pid)  {
        try {
            return getActivityManager().isAppPid(pid);
        } catch (RemoteException e) {

            // A failed remote call reads as "not an app pid", with nothing logged.
            return false;
        }
    }

    /**
     * 设置活动是否允许自动进入pip模式(画中画)
     */
    public void setAutoPipEnabled(boolean enabled) {
        try {
            getActivityManager().setAutoPipEnable(enabled);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 获得当前是否允许活动自动进入pip模式(画中画) 安卓8.0以上生效
     */
    public boolean isAutoPipEnabled() {
        try {
            // The remote is asked only when no proxy host name is set and the SDK is at least
            // Android 8.0 (API 26); for example on API 25, or with a proxy host set, the result is
            // false without any call.
            if (BLYApplication.PROXY_HOST_NAME == null && ChaosRuntime.SDK_INT >= Build.VERSION_CODES.O) {
                return getActivityManager().isAutoPipEnable();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

    public boolean isPluginRunning2(String hostPkg) {
        try {
            return getActivityManager().isPluginRunning( hostPkg);
        } catch (Exception e) {
            // Every exception, including runtime ones, becomes false without logging.
            return false;
        }
    }


    public boolean isSelfTask2(final Integer taskId) {
        // taskId is a boxed Integer; the null check returns false before the value reaches the
        // remote call.
        if (taskId == null) {
            return false;
        }
        try {
            return getActivityManager().isSelfTask(taskId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public void killAppByPkg2(String hostPkg)  {
        try {
            getActivityManager().killAppByPkg(hostPkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void notifyBadgerChange2(BadgerInfo info)  {
        try {
            getActivityManager().notifyBadgerChange(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onActivityCreated2(ComponentName component,  ComponentName caller,  IBinder token,
                             ActivityInfo info,  Intent intent,  String nextIntentStarted,
                             int taskId, int callingUid,  int requestCode,  IBinder intentSenderRef)  {
        try {
            // Of the whole ActivityInfo only info.theme is sent, as the last argument; info must
            // be non-null, because a NullPointerException here is not a RemoteException and
            // escapes the catch.
            getActivityManager().onActivityCreated(component, caller, token,
                    intent, nextIntentStarted, taskId, callingUid, requestCode, intentSenderRef, info.theme);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public boolean onActivityDestroyed2(IBinder token) {
        try {
            return getActivityManager().onActivityDestroyed(token);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public void onActivityResumed2(IBinder token)  {
        try {
            getActivityManager().onActivityResumed(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processRestarted2(String chaosPkg, String hostPkg) {
        try {
            getActivityManager().processRestarted(chaosPkg, hostPkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeForegroundServiceClient2(int hostPid)  {
        try {
            getActivityManager().removeForegroundServiceClient(hostPid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeIntentSender2(IBinder ref) {
        try {
            getActivityManager().removeIntentSender(ref);
        } catch (RemoteException e) {
            // Unlike its siblings, this method does not swallow the failure:
            // RemoteException.rethrowAsRuntimeException converts it into an unchecked exception
            // for the caller.
            throw e.rethrowAsRuntimeException();
        }

    }

    public void removeServiceConnection2(IServiceConnection connection)  {
        try {
            // PluginImpl.get() and connection.asBinder() are sent as the same pair that
            // addServiceConnection2 registers, so the remote can match this removal to the earlier
            // add; connection must be non-null.
            getActivityManager().removeServiceConnection(PluginImpl.get(), connection.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

    /**
     * Delegates with null data and result code 0, exactly as sendResultNoIntent does.
     */
    public void sendResultWithoutData(IBinder token, String id,  int requestCode) {
        sendActivityResult(token, id, requestCode, null, 0);
    }

    public void sendActivityResult(IBinder token, String id, int requestCode,  Intent data, int resultCode) {
        // The result is delivered only if ChaosCore maps the token to a live Activity; otherwise
        // the call does nothing.
        Activity activity = ChaosCore.getActivityByToken(token);
        if (activity != null) {
            // The reflective call passes resultCode before data, the reverse of this method's
            // parameter order.
            ActivityThread.sendActivityResult.invoke(ChaosRuntime.activityThread,
                    token, id, requestCode, resultCode, data);

        }


    }

    public void sendResultNoIntent(IBinder token, String id,  int requestCode)  {
        sendActivityResult(token, id, requestCode, null, 0);

    }


    public void setBridgeSenderPackage2( IBinder token,  ActivityInfo info,  String hostPkg, String senderPkg)  {
        try {
            getActivityManager().setBridgeSenderPackage(token, info, hostPkg, senderPkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void setPipTaskId2(int taskId) {
        try {
            getActivityManager().setPipTaskId(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void startService2(Intent intent) {
        try {
            // RemoteException is dropped without logging, so the caller cannot tell whether the
            // service started.
            getActivityManager().startService(intent);
        } catch (RemoteException e) {
        }
    }

    public boolean stopService2(String hostPkg, ComponentName serviceComp, int userId) {
        try {
            return getActivityManager().stopService(hostPkg, serviceComp, userId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int startActivities2( Intent[] intents,  String[] resolvedTypes,
                                 IBinder token,  Bundle bundle)  {
        try {
            return getActivityManager().startActivities(intents, resolvedTypes,
                    token, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 is the failure value for any exception.
        return -1;
    }

    public int startActivityByIntent( final Intent intent) {

        ChaosCore chaosCore = ChaosCore.getInstance();
        // The activity is resolved here and passed on, so startActivity2 does not resolve it
        // again; with no token, options or id, and request code 0, nothing can receive a result.
        ActivityInfo activityInfo = chaosCore.resolveActivityInfo(intent);

        if (activityInfo != null) {
            return startActivity2(intent, activityInfo, null, null, null, 0);
        }

        return -1;
    }

    public int startActivity2( Intent targetIntent,  ActivityInfo targetInfo, IBinder token,
                               Bundle options,  String id, int requestCode) {

        try {
            // When targetInfo is null it is resolved from the intent, and an unresolvable intent
            // returns -1 before any remote call.
            if (targetInfo == null) {
                ChaosCore chaosCore = ChaosCore.getInstance();
                ActivityInfo info = chaosCore.resolveActivityInfo(targetIntent);
                if (info != null) {
                    targetInfo = info;
                } else {
                    return -1;
                }
            }
            // A null targetIntent skips the remote call and falls through to -1.
            if (targetIntent != null)
                return getActivityManager().startActivity(targetIntent, targetInfo, token, options, id, requestCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public IInterface acquireProviderClient(ProviderInfo info) throws RemoteException {
        // The remote returns a raw binder, which ContentProviderNative.asInterface wraps into a
        // provider interface through reflection; RemoteException goes to the caller.
        return ContentProviderNative.asInterface.invoke(getActivityManager().acquireProviderClient(info));
    }

    public void addForegroundServiceClient2(int hostPid)  {
        try {
            getActivityManager().addForegroundServiceClient(hostPid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addIntentSender2(IntentSenderData intentSenderData) throws RemoteException {
        // Unlike addIntentSenderCalling2, a RemoteException here propagates to the caller.
        getActivityManager().addIntentSender(intentSenderData);

    }

    public void addIntentSenderCalling2(IBinder token,  ComponentName component)  {
        try {
            getActivityManager().addIntentSenderCalling(token, component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void addServiceConnection2(IServiceConnection connection, int flag,
                                      ComponentName caller)  {
        try {
            // Registers the connection's binder with flag and caller under this client's
            // PluginImpl.get() identity; removeServiceConnection2 undoes this with the same pair.
            getActivityManager().addServiceConnection(PluginImpl.get(), connection.asBinder(), flag, caller);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean broadcastFinish2(IBinder token)  {
        try {
            return getActivityManager().broadcastFinish(token);
        } catch (Exception e) {
            return false;
        }
    }


    public int checkPermission2(String permission, int hostAppPid, int hostAppIid,  String caller)  {
        // The checks run in a fixed order: null is denied, permissions in
        // PermissionUtils.accountPermissions are granted, the two cross-user permissions are
        // denied, hostAppIid 0 is granted, and only then is the remote asked. For example,
        // INTERACT_ACROSS_USERS with hostAppIid 0 is denied because its check comes first. Only
        // RemoteException is caught, and it becomes PERMISSION_DENIED.
        if (permission == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        try {
            if (PermissionUtils.accountPermissions.contains(permission)) {
                return PackageManager.PERMISSION_GRANTED;
            }

            if ("android.permission.INTERACT_ACROSS_USERS".equals(permission) || "android.permission.INTERACT_ACROSS_USERS_FULL".equals(permission)) {
                return PackageManager.PERMISSION_DENIED;
            }
            if (hostAppIid == 0) {
                return PackageManager.PERMISSION_GRANTED;
            }
            return getActivityManager().checkPermission(permission, hostAppPid, hostAppIid, caller);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return PackageManager.PERMISSION_DENIED;
    }

    public void finishActivity(IBinder token) {
        // The loop starts from whatever activity the token maps to and follows mParent, read
        // through reflection, until it reaches an activity with no parent.
        Activity activity = ChaosCore.getActivityByToken(token);

        // walk up to the top-level parent activity
        Activity top = activity;
        for (; ; ) {
            Activity parent = ref.android.app.Activity.mParent.get(top);
            if (parent == null) {
                break;
            }
            top = parent;
        }



        try {
            // Result code and data are read from the top-level activity, since an embedded child
            // activity's result is reported through its outermost parent.
            int resultCode = ref.android.app.Activity.mResultCode.get(top);
            Intent data = ref.android.app.Activity.mResultData.get(top);
            Activity realActivity = ChaosCore.getActivityByToken(token);
            // The activity is looked up again by token, and finishing is skipped when it is
            // missing or already finishing, so it is never finished twice.
            if (realActivity != null && !realActivity.isFinishing()) {
                ActivityFinisher.finishActivity(token, resultCode, data);
            }
            // mFinished is set on the top activity even when the finish call was skipped.
            ref.android.app.Activity.mFinished.set(top, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }





    public ComponentName getActivityClassForToken2(IBinder token) {

        try {
            return getActivityManager().getActivityClassForToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getActivityThemeId2(IBinder token)  {
        try {
            return getActivityManager().getActivityThemeId(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String getAppProcessName2(int pid) {
        try {
            return getActivityManager().getAppProcessName(pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getBridgeSenderHostPkg2()  {
        try {

            return getActivityManager().getBridgeSenderHostPkg();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;

    }

    public ComponentName getCallingActivity2(IBinder token) {
        try {
            return getActivityManager().getCallingActivity(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCallingPackage2(IBinder token) {
        try {
            return getActivityManager().getCallingPackage(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public IntentSenderData getIntentSender2(IBinder ref) {
        try {
            return getActivityManager().getIntentSender(ref);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPackageForToken2(IBinder token)  {
        try {
            return getActivityManager().getPackageForToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getPendingIntentCode(PendingIntent intent) {

        // Returns the stored sender's type, or -1 when the PendingIntent yields no binder, the
        // remote has no record of it, or the lookup fails.
        IBinder binder = PendingIntentData.toBinder(intent);
        if (binder != null) {
            IntentSenderData intentSenderData = getIntentSender2(binder);
            if (intentSenderData != null) {
                return intentSenderData.type;
            }
        }
        return -1;
    }

    public int getPipTaskId2()  {
        try {
            return getActivityManager().getPipTaskId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public List<String> getProcessPkgList2(int pid) {
        try {
            return getActivityManager().getProcessPkgList(pid);
        } catch (RemoteException e) {
            // A failed call yields a new empty list, never null.
            return new ArrayList<>();
        }
    }

    public List<ActivityManager.RunningServiceInfo> getRunningServices2(int maxNum) {
        try {
            // Unwraps the remote's list container with getList; only RemoteException is caught, so
            // a null container throws to the caller.
            return getActivityManager().getRunningServices(maxNum).getList();
        } catch (RemoteException e) {
            return new ArrayList<>();
        }
    }

    public IActivityManager getActivityManager() {
        // Nothing is cached here; each call asks ServiceProxy again.
        return ServiceProxy.getInterface(IActivityManager.class);
    }

    public int getTaskForActivity2(IBinder token) {

        try {
            return getActivityManager().getTaskForActivity(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;

    }

    public AppTaskInfo getTaskInfo2(int taskid)  {
        try {
            return getActivityManager().getTaskInfo(taskid);
        } catch (Exception e) {
            return null;
        }
    }

    public int getUidByPid2(int pid)  {
        try {
            // With a proxy host name set, the user id from ChaosCore is returned instead of asking
            // the remote; a null manager or any exception falls back to this process's own uid.
            if (BLYApplication.PROXY_HOST_NAME != null) {
                return ChaosCore.getInstance().getUserId();
            }
            if (getActivityManager() != null) {
                return getActivityManager().getUidByPid(pid);
            }
        } catch (Exception e) {
            return Process.myUid();
        }
        return Process.myUid();
    }

    public int getProcessPid(String processName,String pkgName,boolean isHostPolicy){
        try {
            // Returns -1 on any exception.
            return getActivityManager().getCPid( processName,pkgName,isHostPolicy);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}

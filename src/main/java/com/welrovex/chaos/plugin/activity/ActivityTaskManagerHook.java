/*
 * Proxies the "activity_task" service and places the proxy in ActivityTaskManager's singleton, so
 * task-manager calls pass through the registered handlers. It shares the activity manager's
 * handlers and adds hooks for the resumed, paused and stopped lifecycle calls. Each of these looks
 * up the Activity by its token and runs AppInstrumentation's PiP or pause processing before
 * forwarding the call. On Android S and later, each controller returned by
 * getActivityClientController is wrapped in a new ActivityClientHook. This makes client-side calls
 * reach the handlers in ActivityClientHook too.
 */
package com.welrovex.chaos.plugin.activity;

import android.app.Activity;
import android.os.IBinder;
import android.os.IInterface;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.plugin.hook.android.am.ActivityManagerStub;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.PluginHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;

import java.lang.reflect.Method;

import ref.android.app.ActivityTaskManager;
import ref.android.app.IActivityTaskManager;
import ref.android.util.Singleton;

public class ActivityTaskManagerHook extends ServiceHook {
    public ActivityTaskManagerHook() {
        super(IActivityTaskManager.Stub.asInterface, "activity_task");
    }

    @Override
    public void hook() {
        super.hook();
        // The singleton field is null when reflection did not resolve it, and then no singleton
        // write is made.
        if (ActivityTaskManager.IActivityTaskManagerSingleton != null) {
            Singleton.mInstance.set(ActivityTaskManager.IActivityTaskManagerSingleton.get(),
                    getContainer().getProxy());
        }
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        ActivityManagerStub.addHookMethods(this, true);
        addNamedHook("activityStopped", new ActivityStoppedHook());
        addNamedHook("activityPaused", new ActivityPausedHook());
        addNamedHook("activityResumed", new ActivityResumedHook());
        // getActivityClientController is hooked only when BuildCompat.isS() holds.
        if (BuildCompat.isS()) {
            addNamedHook("getActivityClientController", new GetActivityClientControllerHook());
        }
    }

    private class GetActivityClientControllerHook extends MethodHook{
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            // A null controller is returned unchanged.
            IInterface iInterface = (IInterface) result;
            if (iInterface != null){
                // A new ActivityClientHook wraps the returned controller. When it yields no proxy,
                // the raw controller is passed back to the caller.
                BaseHook<PluginHook> clientHook = new ActivityClientHook(iInterface);
                if (clientHook.getContainer().getProxy() != null){
                    result = clientHook.getContainer().getProxy();
                }
            }
            super.afterInvoke(who, method, args, result);
            return result;
        }
    }

    private class ActivityResumedHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Instrumentation runs only when the first argument is an IBinder token that maps to a
            // live Activity, and always before the system is told of the resume.
            if (args != null && args[0] instanceof IBinder) {
                Activity activity = ChaosCore.getActivityByToken((IBinder) args[0]);
                if (activity != null) {
                    AppInstrumentation.getDefault().processPipActivityOnResume(activity);
                }
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    private class ActivityPausedHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Pause processing happens before the real activityPaused call reaches the system.
            if (args != null && args[0] instanceof IBinder){
                Activity activity = ChaosCore.getActivityByToken((IBinder) args[0]);
                if (activity != null) {
                    AppInstrumentation.getDefault().processOnPause(activity);
                }
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    public class ActivityStoppedHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // A stopped activity is handed to processGoPip before the real activityStopped call is
            // forwarded.
            if (args != null && args[0] instanceof IBinder){
                Activity activity = ChaosCore.getActivityByToken((IBinder) args[0]);
                if (activity != null) {
                    AppInstrumentation.getDefault().processGoPip(activity);
                }
            }
            return super.invokeOriginal(who, method, args);
        }
    }

}

/*
 * Intercepts the activity client controller binder that activity-side calls go through. It reads
 * the controller from ActivityClient's singleton by reflection, wraps it via ServiceHook, then
 * writes the proxy back into that singleton so later lookups return the proxy. Each registered
 * handler is enabled only in a plugin process. They answer calling-package, calling-activity and
 * task queries from ActivityManagerProxy first and fall back to the real call. After
 * finishActivity, a handler informs instrumentation and the proxy, then applies the close
 * transition from the activity's recorded theme.
 */
package com.welrovex.chaos.plugin.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.TypedValue;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.hook.android.am.ActivityManagerStub;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;

import java.lang.reflect.Method;

import ref.RefField;
import ref.RefFieldStatic;
import ref.RefMethod;
import ref.RefMethodStatic;
import ref.android.app.ActivityClient;
import ref.android.util.Singleton;

public class ActivityClientHook extends ServiceHook {

    /**
     * Yields null when ActivityClient.getInstance or getActivityClientController was not resolved
     * by reflection, so callers must accept a null controller.
     */
    public static IInterface fetchActivityClientController(){
        RefMethodStatic<Object> getInstance = ActivityClient.getInstance;
        if (getInstance != null) {
            Object instance = getInstance.invoke();
            RefMethod<IInterface> getActivityClientController = ActivityClient.getActivityClientController;
            if (getActivityClientController != null) {
                return getActivityClientController.invoke(instance);
            }
        }
        return null;
    }

    /**
     * Wraps whatever controller is live now; this may be null when the reflected members are
     * absent.
     */
    public ActivityClientHook() {
        super(fetchActivityClientController(), "ActivityClient");
    }

    /**
     * Wraps a controller supplied by the caller, such as one returned from
     * getActivityClientController in ActivityTaskManagerHook.
     */
    public ActivityClientHook(IInterface iInterface){
        super(iInterface, "ActivityClient");
    }

    @Override
    public void hook() {
        super.hook();
        // The proxy is read only after super.hook(); when it is null the singleton is left
        // unchanged.
        IInterface proxy = getContainer().getProxy();
        if (proxy != null) {
            RefFieldStatic<Object> singleInstance = ActivityClient.INTERFACE_SINGLETON;
            if (singleInstance != null) {
                Object singleton = singleInstance.get();
                RefField<IInterface> mKnownInstance = ActivityClient.ActivityClientControllerSingleton.mKnownInstance;
                if (mKnownInstance != null) {
                    // Both mKnownInstance and the generic Singleton.mInstance get the proxy, so
                    // reading either field returns it.
                    mKnownInstance.set(singleton, proxy);
                    Singleton.mInstance.set(singleton, proxy);
                }
            }
        }
    }

    @Override
    public boolean isHookFailed() {
        // Reports failure when a live controller exists and is not the same object as the proxy; a
        // null controller counts as success.
        IInterface iInterface = fetchActivityClientController();
        if (iInterface != null && iInterface != getContainer().getProxy()){
            return true;
        }
        return false;
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addNamedHook("getCallingPackage", new GetCallingPackageHook());
        addNamedHook("getCallingActivity", new GetCallingActivityHook());
        addNamedHook("getTaskForActivity", new GetTaskForActivityHook());
        // setTaskDescription reuses the activity manager's handler instead of a local one.
        addNamedHook("setTaskDescription", new ActivityManagerStub.SetTaskDescription());
        addNamedHook("finishActivity", new FinishActivityHook());
    }

    static class FinishActivityHook extends MethodHook {

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            // The token is argument 0 and the result intent is argument 2; the intent may be null.
            IBinder token = (IBinder) args[0];
            Intent intent = (Intent) args[2];
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        for (String k : extras.keySet()) {
                            Object obj = extras.get(k);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }

            // The activity may be null for a token this process does not know; it is still passed
            // to PiP processing and the proxy's destroy notification.
            Activity activity = ChaosCore.getActivityByToken(token);
            AppInstrumentation.getDefault().processPipFinishActivity(activity);
            ActivityManagerProxy.getInstance().onActivityDestroyed2(token);
            //noinspection ConstantConditions
            if (activity != null && activity.isFinishing()) {
                // An activity already finishing makes the call return true at once, skipping the
                // close transition and super.afterInvoke.
                return true;
            }

            int themeResId = 0;
            try {
                // The theme id comes from ActivityManagerProxy for this token; zero or less means
                // no theme was recorded and no transition is applied.
                themeResId = ActivityManagerProxy.getInstance().getActivityThemeId2(token);
                if (activity != null && themeResId > 0) {
                    TypedValue out = new TypedValue();
                    // A fresh theme is built from the activity's resources with the recorded style
                    // forced on, so the window animation style resolves against that theme.
                    Resources.Theme theme = activity.getResources().newTheme();
                    theme.applyStyle(themeResId, true);
                    if (theme
                            .resolveAttribute(android.R.attr.windowAnimationStyle, out, true)) {
                        // out.data holds the resolved window animation style, and the array
                        // indices 0 and 1 follow the attribute order given here.
                        TypedArray array = theme.obtainStyledAttributes(out.data, new int[]{
                                android.R.attr.activityCloseEnterAnimation, // 0
                                android.R.attr.activityCloseExitAnimation,  // 1
                        });
                        // A missing attribute yields resource id 0 for that side of the
                        // transition.
                        activity.overridePendingTransition(array.getResourceId(0, 0),
                                array.getResourceId(1, 0));
                        array.recycle();
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving the theme is only logged, and the finish result is
                // still returned below.
                e.printStackTrace();
            }


            // The value from super.afterInvoke is ignored; the original result is returned
            // unchanged.
            super.afterInvoke(who, method, args, result);
            return result;
        }

        @Override
        public String getMethodName() {
            return "finishActivity";
        }
    }
    private static class GetTaskForActivityHook extends MethodHook {
        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            Object raw = super.invokeOriginal(who, method, args);
            // A result of -1 means the system reported no task, so the proxy's task id is used
            // instead; for example, -1 becomes the proxy's value, while 7 is returned as is.
            if (-1 == (Integer) raw) {
                return ActivityManagerProxy.getInstance().getTaskForActivity2(token);
            }
            return raw;
        }
    }

    static class GetCallingActivityHook extends MethodHook {

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            // The proxy's recorded caller wins; the real service is asked only when the proxy
            // returns null.
            ComponentName componentName = ActivityManagerProxy.getInstance().getCallingActivity2(token);
            if (componentName != null) {
                return componentName;
            }
            return super.invokeOriginal(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "getCallingActivity";
        }
    }

    static class GetCallingPackageHook extends MethodHook {

        @Override
        public boolean isEnabled() {
            return isPluginProcess();
        }
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            IBinder token = (IBinder) args[0];
            // The proxy's recorded package is tried first; a null answer falls through to the real
            // service call.
            String caller = ActivityManagerProxy.getInstance().getCallingPackage2(token);
            if (caller == null) {
                caller = (String) super.invokeOriginal(who, method, args);
            }
            return caller;
        }

        @Override
        public String getMethodName() {
            return "getCallingPackage";
        }
    }

}

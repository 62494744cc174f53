/*
 * Proxies the alarm service. setTimeZone and setTime are answered locally and never reach the
 * system. setValue and set are forwarded after their arguments are rewritten: from Android N, a
 * leading String argument is replaced with the host package name, and the WorkSource argument
 * found by ArgUtils is nulled. A failing forwarded call is logged and yields null.
 */
package com.welrovex.chaos.plugin.alarm;

import android.content.Context;
import android.os.Build;
import android.os.WorkSource;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;

import ref.android.app.IAlarmManager;

public class AlarmManagerHook extends ServiceHook {

    private MethodHook setTimeZoneHook = new MethodHook() {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Returns null without forwarding, so the time zone is never changed.
            return null;
        }

        @Override
        public String getMethodName() {
            return "setTimeZone";
        }
    };

    private MethodHook setTimeHook = new MethodHook() {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // From Lollipop on the result is a boolean false; older SDKs get null.
            if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                return false;
            }
            return null;
        }

        @Override
        public String getMethodName() {
            return "setTime";
        }
    };

    private MethodHook setValueHook = new MethodHook() {
        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            // The package check applies only from Android N and only when argument 0 is a String;
            // for example, a plugin package name there is replaced by the host package name.
            if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.N && args[0] instanceof String) {
                args[0] = getHostPackageName();
            }
            // Only the single index returned is cleared; a negative index means no WorkSource
            // argument and leaves the array untouched.
            int sourceIndex = ArgUtils.indexOfType(args, WorkSource.class);
            if (sourceIndex >= 0) {
                args[sourceIndex] = null;
            }
            return true;
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return super.invokeOriginal(who, method, args);
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getMethodName() {
            return "setValue";
        }
    };

    /**
     * Applies the same rewriting and error handling as setValueHook, but for the "set" method.
     */
    private MethodHook setHook = new MethodHook() {

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.N && args[0] instanceof String) {
                args[0] = getHostPackageName();
            }
            int sourceIndex = ArgUtils.indexOfType(args, WorkSource.class);
            if (sourceIndex >= 0) {
                args[sourceIndex] = null;
            }
            return true;
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            try {
                return super.invokeOriginal(who, method, args);
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getMethodName() {
            return "set";
        }
    };

    public AlarmManagerHook() {
        super(IAlarmManager.Stub.asInterface, Context.ALARM_SERVICE);
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addNamedHook("setTimeZone", setTimeZoneHook);
        addNamedHook("setTime", setTimeHook);
        addNamedHook("setValue", setValueHook);
        addNamedHook("set", setHook);
    }

}

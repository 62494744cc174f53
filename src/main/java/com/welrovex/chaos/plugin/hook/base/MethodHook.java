package com.welrovex.chaos.plugin.hook.base;

import android.content.Context;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.PluginImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The hook of one method name. A call runs invoke: beforeCall, then invokeOriginal (by default
 * the real call), then afterInvoke on its result. Calls reach it only while isEnabled is true.
 */
public class MethodHook {
    private String mName;

    public MethodHook() {
    }

    public MethodHook(String name) {
        mName = name;
    }

    /** The name the hook is registered under: the constructor's name unless a subclass names it. */
    public String getMethodName() {
        return mName;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean beforeCall(Object who, Method method, Object... args) {
        return true;
    }

    /** Runs the real call; the target's own exception is thrown as it is. */
    public Object invokeOriginal(Object who, Method method, Object... args) {
        try {
            return method.invoke(who, args);
        } catch (InvocationTargetException e) {
            throw MethodHook.<RuntimeException>sneaky(e.getCause() != null ? e.getCause() : e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
        return result;
    }

    /** A false beforeCall skips the call and gives null. */
    public Object invoke(Object who, Method method, Object... args) {
        if (!beforeCall(who, method, args)) {
            return null;
        }
        Object result = invokeOriginal(who, method, args);
        return afterInvoke(who, method, args, result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    public static Context getContext() {
        return ChaosCore.getInstance().getContext();
    }

    public static String getHostPackageName() {
        return ChaosCore.getInstance().getHostPackageName();
    }

    /** The plugin package bound in this process. */
    public static String getPluginPackage() {
        return PluginImpl.get().getPluginPackage();
    }

    /** The plugin package this host runs. */
    public static String getConfiguredPluginPackage() {
        return ChaosRuntime.PLUGIN_PACKAGE;
    }

    /** The host process's real uid, the one system services know. */
    public static int getUserId() {
        return ChaosCore.getInstance().getUid();
    }

    public static boolean isPluginProcess() {
        return ChaosCore.getInstance().isPluginProcess();
    }

    /** The host's main process, where its own stubs (StubBridgeActivity, ChooserActivity, StubJob) reach the plugin. */
    public static boolean isMainProcess() {
        return ChaosCore.getInstance().isMainProcess();
    }

    /** True outside the processes whose calls the engine handles (plugin and main processes). */
    public static boolean isOtherProcess() {
        return !isPluginProcess() && !isMainProcess();
    }

    /** Whether the package is installed inside the engine, hidden from the system. */
    public static boolean isPackageHidden(String pkg) {
        return pkg != null && ChaosCore.getInstance().isPluginInstalled2(pkg);
    }

    /**
     * Whether a component of the package may be reached from here: the host, this host's plugin
     * and packages outside the engine are; another hidden package is not.
     */
    public static boolean isAllowedPackage(String pkg) {
        if (pkg == null || pkg.equals(getHostPackageName()) || pkg.equals(ChaosRuntime.PLUGIN_PACKAGE)) {
            return true;
        }
        return !isPackageHidden(pkg);
    }

    /** Whether the provider holder still waits for its process to start. */
    public static boolean isProcessStartPending(Object holder) {
        return false;
    }
}

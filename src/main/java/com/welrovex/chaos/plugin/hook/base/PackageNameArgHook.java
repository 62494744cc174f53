package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/** The argument at the index, when it is this process's plugin package, becomes the host package. */
public class PackageNameArgHook extends MethodHook {
    private final int index;

    public PackageNameArgHook(int index) {
        this.index = index;
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null && index < args.length && args[index] instanceof String
                && isPluginPackage((String) args[index])) {
            args[index] = getHostPackageName();
        }
        return true;
    }

    public static boolean isPluginPackage(String pkg) {
        return pkg.equals(getConfiguredPluginPackage()) || pkg.equals(getPluginPackage());
    }
}

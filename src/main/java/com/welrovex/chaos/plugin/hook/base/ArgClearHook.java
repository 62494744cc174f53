package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/** Every String argument that names the plugin package is replaced by the host package. */
public class ArgClearHook extends MethodHook {

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String && PackageNameArgHook.isPluginPackage((String) args[i])) {
                    args[i] = getHostPackageName();
                }
            }
        }
        return true;
    }
}

package com.welrovex.chaos.plugin.hooks.util;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.hook.base.PackageNameArgHook;

/** Puts the host package in place of a calling-package String argument of a hooked call. */
public class MethodArgs {

    /** The first String argument, whatever it holds. */
    public static void takeFirstString(Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof String) {
                args[i] = host();
                return;
            }
        }
    }

    /** The first String argument that names the plugin package. */
    public static void takeFirstMatchingString(Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof String && PackageNameArgHook.isPluginPackage((String) args[i])) {
                args[i] = host();
                return;
            }
        }
    }

    /** The last String argument. */
    public static void takeLastString(Object[] args) {
        for (int i = args == null ? -1 : args.length - 1; i >= 0; i--) {
            if (args[i] instanceof String) {
                args[i] = host();
                return;
            }
        }
    }

    private static String host() {
        return ChaosCore.getInstance().getHostPackageName();
    }
}

package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/** The last String argument (the calling package) is replaced by the host package. */
public class ArgFilterHook extends MethodHook {

    public ArgFilterHook() {
    }

    public ArgFilterHook(String name) {
        super(name);
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null) {
            for (int i = args.length - 1; i >= 0; i--) {
                if (args[i] instanceof String) {
                    args[i] = getHostPackage();
                    break;
                }
            }
        }
        return true;
    }
}

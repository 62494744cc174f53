package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/** The String argument at the index (a calling package) is replaced by the host package. */
public class ArgIndexHook extends MethodHook {
    private final int index;

    public ArgIndexHook(String name, int index) {
        super(name);
        this.index = index;
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null && index < args.length && args[index] instanceof String) {
            args[index] = getHostPackageName();
        }
        return true;
    }
}

package com.welrovex.chaos.plugin.hook.base;

import com.welrovex.chaos.core.ChaosCore;

import java.lang.reflect.Method;

/** The uid argument at the index, when it is this process's virtual uid, becomes the real uid. */
public class UserIdArgHook extends MethodHook {
    private final int index;

    public UserIdArgHook(String name, int index) {
        super(name);
        this.index = index;
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null && index < args.length && args[index] instanceof Integer
                && args[index].equals(ChaosCore.getInstance().getUserId())) {
            args[index] = getUserId();
        }
        return true;
    }
}

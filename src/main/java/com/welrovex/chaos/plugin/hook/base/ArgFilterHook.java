package com.welrovex.chaos.plugin.hook.base;

import com.welrovex.chaos.helper.compat.BuildCompat;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The last String argument (the calling package) is replaced by the host package. From S the
 * calling package is followed by the caller's attribution tag, the last String parameter when a
 * String parameter comes right before it; the search then starts at the package.
 */
public class ArgFilterHook extends MethodHook {

    public ArgFilterHook() {
    }

    public ArgFilterHook(String name) {
        super(name);
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        if (args != null) {
            int start = args.length - 1;
            if (BuildCompat.isS()) {
                List<Class<?>> types = Arrays.asList(method.getParameterTypes());
                int tag = types.lastIndexOf(String.class);
                if (tag > 0 && types.get(tag - 1) == String.class) {
                    start = tag - 1;
                }
            }
            for (int i = start; i >= 0; i--) {
                if (args[i] instanceof String) {
                    args[i] = getHostPackageName();
                    break;
                }
            }
        }
        return true;
    }
}

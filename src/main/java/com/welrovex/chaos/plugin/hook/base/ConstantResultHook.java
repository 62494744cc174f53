package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.Method;

/** Answers with a fixed value; the service is not called. */
public class ConstantResultHook extends MethodHook {
    protected Object value;

    public ConstantResultHook(Object value) {
        this.value = value;
    }

    public ConstantResultHook(String name, Object value) {
        super(name);
        this.value = value;
    }

    @Override
    public Object invokeOriginal(Object who, Method method, Object... args) {
        return value;
    }
}

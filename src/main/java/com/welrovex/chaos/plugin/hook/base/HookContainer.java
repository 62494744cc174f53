package com.welrovex.chaos.plugin.hook.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps an object in a java.lang.reflect.Proxy over all its interfaces. Each call is routed by
 * method name to the MethodHook registered under that name; calls without an enabled hook go to
 * the wrapped object unchanged. A null object gives a null proxy.
 */
@SuppressWarnings("unchecked")
public class HookContainer<T> implements InvocationHandler {
    private final T mBase;
    private final String mName;
    private final T mProxy;
    private final Map<String, MethodHook> mHooks = new HashMap<>();

    public HookContainer(T base, String name) {
        mBase = base;
        mName = name;
        if (base != null) {
            Set<Class<?>> interfaces = new LinkedHashSet<>();
            for (Class<?> c = base.getClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> i : c.getInterfaces()) {
                    interfaces.add(i);
                }
            }
            mProxy = (T) Proxy.newProxyInstance(HookContainer.class.getClassLoader(),
                    interfaces.toArray(new Class<?>[0]), this);
        } else {
            mProxy = null;
        }
    }

    public String getName() {
        return mName;
    }

    public T getProxy() {
        return mProxy;
    }

    public T getBaseInterface() {
        return mBase;
    }

    public void addHook(MethodHook hook) {
        addNamedHook(hook.getMethodName(), hook);
    }

    public void addNamedHook(String name, MethodHook hook) {
        if (name != null && hook != null) {
            mHooks.put(name, hook);
        }
    }

    public MethodHook getHook(String name) {
        return mHooks.get(name);
    }

    /** Takes over every hook of another container, e.g. to give a binder wrapper the same hooks. */
    public void copyHooks(HookContainer<?> from) {
        mHooks.putAll(from.mHooks);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodHook hook = mHooks.get(method.getName());
        try {
            if (hook != null && hook.isEnabled()) {
                return hook.invoke(mBase, method, args);
            }
            return method.invoke(mBase, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}

package com.welrovex.chaos.plugin.hook.base;

import android.content.Context;
import android.os.IBinder;

import com.welrovex.chaos.core.ChaosCore;

import java.util.Map;

import ref.android.os.ServiceManager;

/**
 * A hook built on one HookContainer. Subclasses register their MethodHooks in
 * registerHookMethods and put the container's proxy in place in hook().
 */
public abstract class BaseHook<T extends HookContainer<?>> implements Hook {
    private final T mContainer;

    public BaseHook(T container) {
        mContainer = container;
    }

    public T getContainer() {
        return mContainer;
    }

    public Context getContext() {
        return ChaosCore.getInstance().getContext();
    }

    public void addHook(MethodHook hook) {
        mContainer.addHook(hook);
    }

    public void addNamedHook(String name, MethodHook hook) {
        mContainer.addNamedHook(name, hook);
    }

    @Override
    public void registerHookMethods() {
    }

    /** Puts the binder into ServiceManager's cache, so getService(name) returns it. */
    @SuppressWarnings("unchecked")
    public void bindName(String name, IBinder binder) {
        Map<String, IBinder> cache = (Map<String, IBinder>) ServiceManager.sCache.get();
        if (cache != null) {
            cache.put(name, binder);
        }
    }
}

package com.welrovex.chaos.plugin.hook.base;

import android.os.IBinder;
import android.os.IInterface;

import java.util.Map;

import ref.RefMethodStatic;
import ref.android.os.ServiceManager;

/**
 * Hooks a system binder service: its interface (from ServiceManager's binder through the
 * Stub.asInterface given) is wrapped in a PluginHook, and hook() puts that binder into
 * ServiceManager's cache under the service name.
 */
public class ServiceHook extends BaseHook<PluginHook> {
    private final String mServiceName;

    public ServiceHook(RefMethodStatic<?> asInterface, String serviceName) {
        this(asInterface.invoke(ServiceManager.getService.invoke(serviceName)), serviceName);
    }

    public ServiceHook(Object service, String serviceName) {
        super(new PluginHook((IInterface) service, serviceName));
        mServiceName = serviceName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    @Override
    public void hook() {
        if (getContainer().getProxy() != null) {
            bindName(mServiceName, getContainer());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isHookFailed() {
        Map<String, IBinder> cache = (Map<String, IBinder>) ServiceManager.sCache.get();
        return cache == null || cache.get(mServiceName) != getContainer();
    }
}

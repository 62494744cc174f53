package com.welrovex.chaos.plugin.provider;

import android.os.IInterface;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.hook.base.PackageNameArgHook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Wraps a system content provider handed to the plugin: the plugin package in a call's arguments
 * becomes the host package, which the system checks the caller against.
 */
public class ProviderProxyFactory {

    public static IInterface create(boolean external, String authority, final IInterface provider) {
        if (!external) {
            return provider;
        }
        final String host = ChaosCore.getInstance().getHostPackageName();
        return (IInterface) Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(), (proxy, method, args) -> {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof String && PackageNameArgHook.isPluginPackage((String) args[i])) {
                        args[i] = host;
                    }
                }
            }
            try {
                return method.invoke(provider, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}

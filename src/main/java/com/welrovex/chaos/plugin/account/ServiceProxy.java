/*
 * Resolves AIDL interface proxies for host services by each interface's simple name. In the host
 * process it asks ServiceRegistry on every call. In other processes it first gets an
 * IServiceFetcher binder through a provider call, asks it for each service binder, and caches the
 * resulting proxies. The static fetcher, binder and cache are reset together when the fetcher
 * binder dies, so the next lookup repeats the whole fetch. The first successful fetch also binds
 * DaemonService.
 */
package com.welrovex.chaos.plugin.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.host.IDaemon;
import com.welrovex.chaos.host.ServiceRegistry;
import com.welrovex.chaos.host.interfaces.IServiceFetcher;
import com.welrovex.chaos.plugin.stub.DaemonService;
import com.welrovex.chaosapp.application.BLYApplication;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceProxy {

    static final String TAG = "d";
    public static String SERVICE_NAME = "chaos.service.ServiceProvider";
    private static IServiceFetcher fetcher;
    private static IBinder daemonBinder;//守护进程的binder
    /**
     * Keyed by the interface's simple name and filled only outside the host process; a
     * ConcurrentHashMap lets several threads read and fill it without a lock.
     */
    private static final Map<String, Object> serviceCache = new ConcurrentHashMap<>(5);
    private static IBinder binder;
    /**
     * Linked only to the fetcher binder, so it does not run when an individual service binder
     * dies.
     */
    static IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            serviceCache.clear();
            fetcher = null;
            binder = null;
        }
    };


    /**
     * 启动守护进程Service
     */
    private static void bindDaemonService() {

        // Binds only while daemonBinder is null; onServiceDisconnected clears it, so a later fetch
        // can bind again.
        if (daemonBinder == null) {
            final Context context = ChaosCore.getInstance().getContext();
            context.bindService(new Intent(context, DaemonService.class),
                    new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            daemonBinder = service;
                            int pid = -1;
                            try {
                                pid = IDaemon.Stub.asInterface(service).getProcessId();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            daemonBinder = null;
                        }
                    }, Context.BIND_AUTO_CREATE
            );
        }
    }


    /**
     * The proxy is built reflectively from the AIDL-generated nested Stub class, for example
     * IJobScheduler$Stub for IJobScheduler, whose static asInterface wraps the binder.
     */
    public static <T> T getInterface(Class<T> cls) {
        String name = cls.getSimpleName();
        Object interfaceObj = null;
        try {
            // Host-process lookups are not cached.
            if (ChaosCore.getInstance().isHostProcess()) {
                IBinder result = ServiceRegistry.getService(name);
                Class realCls = Class.forName(cls.getName() + "$Stub");
                Method asInterface = realCls.getDeclaredMethod("asInterface", IBinder.class);
                interfaceObj = asInterface.invoke(null, result);
            } else {
                interfaceObj = serviceCache.get(name);
                if (interfaceObj == null) {
                    IBinder binder = fetchServiceBinder(name);
                    // A null binder is not cached, so this call returns null and the next call
                    // retries.
                    if (binder != null) {
                        Class realCls = Class.forName(cls.getName() + "$Stub");
                        Method asInterface = realCls.getDeclaredMethod("asInterface", IBinder.class);
                        interfaceObj = asInterface.invoke(null, binder);
                        serviceCache.put(name, interfaceObj);
                    }
                }
            }
        } catch (Exception e) {
            // With BLYApplication.PROXY_HOST_NAME set, failures go to ChaosRuntime.crash;
            // otherwise the error is printed and null is returned.
            if (BLYApplication.PROXY_HOST_NAME != null) {
                return ChaosRuntime.crash(new RemoteException(e.getMessage()));
            }
            e.printStackTrace();
        }
        return (T) interfaceObj;
    }

    public static IBinder fetchServiceBinder(String name) {
        IBinder binder = null;
        IServiceFetcher fetcher = getServiceFetcher();
        if (fetcher != null) {
            try {
                binder = fetcher.getService(name);
            } catch (Exception e) {
                if (BLYApplication.PROXY_HOST_NAME == null) {
                    e.printStackTrace();
                } else {
                    binder = ChaosRuntime.crash(new RemoteException(e.getMessage()));
                }
            }
        }
        return binder;
    }


    /**
     * Double-checked: the unlocked test lets the common path skip locking, and the check inside
     * the lock keeps two threads from both making the provider call.
     */
    private static IServiceFetcher getServiceFetcher() {
        if (fetcher == null) {
            synchronized (ServiceProxy.class) {
                // Another thread may have fetched it while this one waited for the lock.
                if (fetcher != null) {
                    return fetcher;
                }
                final Context context = ChaosCore.getInstance().getContext();
                ProviderCall.Builder builder = new ProviderCall.Builder(context, SERVICE_NAME);

                Bundle result = builder.setMethod("C").callOrNull();
                // A null result from a failed provider call leaves fetcher null, so the next call
                // tries again.
                if (result != null) {
                    binder = BundleBinders.getBinder(result, ChaosIntentKeys.EXTRA_SERVICE_FETCHER);
                    try {
                        binder.linkToDeath(deathRecipient, 0);
                    } catch (RemoteException e) {
                        // The serving process is already gone: nothing is kept, the next call asks again.
                        e.printStackTrace();
                        return null;
                    }
                    // The fetcher is set only after the death link succeeds, so a dead binder is
                    // never cached.
                    fetcher = IServiceFetcher.Stub.asInterface(binder);
                    bindDaemonService();//启用守护
                }
            }
        }
        return fetcher;
    }
}

/*
 * Starts the host services when the provider is created, registers their binders in
 * ServiceRegistry under the simple names of their interfaces, and then loads plugins. Other
 * processes call call("C") to get a Bundle holding an IServiceFetcher binder. That fetcher's
 * getService looks names up in the same registry.
 */
package com.welrovex.chaos.host;

import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.host.am.VActivityManagerService;
import com.welrovex.chaos.host.content.VContentService;
import com.welrovex.chaos.host.interfaces.IServiceFetcher;
import com.welrovex.chaos.host.job.VJobSchedulerService;
import com.welrovex.chaos.host.notification.VNotificationManagerService;
import com.welrovex.chaos.host.pm.CPackageManagerService;
import com.welrovex.chaos.host.pm.VPluginManagerService;
import com.welrovex.chaos.plugin.stub.SimpleContextProvider;

/**
 * The provider of the :hs process: it brings the host services up and hands other processes the
 * IServiceFetcher through call("C").
 */
public class ServiceProvider extends SimpleContextProvider {

    /**
     * Held as a field, so every call("C") hands out the same binder object.
     */
    private final IServiceFetcher.Stub mFetcher = new IServiceFetcher.Stub() {
        @Override
        public IBinder getService(String name) {
            // The name is the interface's simple class name, such as "IPluginManager", as
            // registered in onCreate.
            return ServiceRegistry.getService(name);
        }
    };

    @Override
    public boolean onCreate() {
        // Runs before any service is registered.
        VActivityManagerService.systemReady(getContext());
        ServiceRegistry.addService(IActivityManager.class.getSimpleName(), VActivityManagerService.get());
        ServiceRegistry.addService(IPackageManager.class.getSimpleName(), CPackageManagerService.get());
        ServiceRegistry.addService(IPluginManager.class.getSimpleName(), VPluginManagerService.get());
        ServiceRegistry.addService(IJobScheduler.class.getSimpleName(), VJobSchedulerService.get());
        ServiceRegistry.addService(INotificationManager.class.getSimpleName(), VNotificationManagerService.get());
        ServiceRegistry.addService(IContentService.class.getSimpleName(), new VContentService(getContext()));
        // Runs only after all six services are in the registry.
        VPluginManagerService.get().loadPlugins();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the method "C" is served, and arg and extras are ignored. Any other method gets
        // null.
        if (!"C".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        // BundleBinders stores the fetcher in the Bundle under EXTRA_SERVICE_FETCHER, so the
        // caller receives the binder itself.
        BundleBinders.putBinder(result, ChaosIntentKeys.EXTRA_SERVICE_FETCHER, mFetcher);
        return result;
    }
}

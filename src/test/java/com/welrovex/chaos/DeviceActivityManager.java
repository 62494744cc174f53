package com.welrovex.chaos;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.INotificationManager;
import android.app.Instrumentation;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ParceledListSlice;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.view.IWindowSession;
import android.view.WindowManagerGlobal;

import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.plugin.stub.service.CServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's activity manager, where Robolectric's is a null proxy. ActivityManager.getService() is the process's
 * singleton (which the hooks replace) over the system's (getDefault). The system's starts this app's own providers and
 * services in this process (other apps run in processes of their own), and keeps the intents it is handed for intent
 * senders, their sends (the fill-in) and activity starts.
 */
public class DeviceActivityManager {
    /**
     * Provider instances keyed by the resolved ProviderInfo's authority, so each provider is built
     * and attached once until newProcess clears the map.
     */
    static final Map<String, ContentProvider> PROVIDERS = new HashMap<>();
    /**
     * Service instances keyed by component. Each is attached and sees onCreate once, and later
     * starts and binds reuse it.
     */
    static final Map<ComponentName, android.app.Service> SERVICES = new HashMap<>();
    /** The intents of each intent sender made (which the system starts when it is sent) and of each activity started. */
    public static final List<Intent[]> INTENTS = new ArrayList<>();
    /** The intent each connection bound (the system unbinds the service when the connection goes). */
    static final Map<IBinder, Intent> BOUND = new HashMap<>();
    /**
     * Fallback for every method DEVICE does not handle; a null proxy answers each call with a
     * default value instead of doing anything.
     */
    static final IActivityManager ROBOLECTRIC = ReflectionHelpers.createNullProxy(IActivityManager.class);
    /**
     * Dispatch goes by method name only. The argument positions used below (args[1], args[2],
     * args[4], args[0]) follow the IActivityManager signatures of the SDK the tests run on, so a
     * different SDK signature would shift them.
     */
    static final IActivityManager DEVICE = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
            new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                // Covers every getIntentSender variant. It records the first Intent[] argument,
                // and a new Binder per call gives each sender its own identity.
                if (method.getName().startsWith("getIntentSender")) {
                    INTENTS.add(ArgUtils.getFirst(args, Intent[].class));
                    return IIntentSender.Stub.asInterface(new Binder());
                }
                // startActivity and sendIntentSender both record one intent, the first Intent
                // argument (for a send, the fill-in). They report START_SUCCESS, so callers see a
                // normal start.
                if (method.getName().equals("startActivity") || method.getName().equals("sendIntentSender")) {
                    INTENTS.add(new Intent[]{ArgUtils.getFirst(args, Intent.class)});
                    return ActivityManager.START_SUCCESS;
                }
                // A null component (no service of this app matches) goes back to the caller
                // unchanged, so it can tell that nothing was started; otherwise the service gets
                // onStartCommand with flags 0 and start id 1.
                if (method.getName().equals("startService")) {
                    ComponentName component = ownService((Intent) args[1]);
                    if (component != null) {
                        service(component).onStartCommand((Intent) args[1], 0, 1);
                    }
                    return component;
                }
                // Returning 0 tells the caller that nothing was bound. connected is delivered
                // synchronously before returning 1, and BOUND keys the intent by the connection's
                // binder so that unbindService can find it.
                if (method.getName().startsWith("bindService")) {
                    ComponentName component = ownService((Intent) args[2]);
                    if (component == null) {
                        return 0;
                    }
                    ((IServiceConnection) args[4]).connected(component, service(component).onBind((Intent) args[2]), false);
                    BOUND.put(((IServiceConnection) args[4]).asBinder(), (Intent) args[2]);
                    return 1;
                }
                // Only a connection recorded in BOUND reaches onUnbind, and removing it makes a
                // second unbind of the same connection return false.
                if (method.getName().equals("unbindService")) {
                    Intent bound = BOUND.remove(((IServiceConnection) args[0]).asBinder());
                    if (bound != null) {
                        service(ownService(bound)).onUnbind(bound);
                    }
                    return bound != null;
                }
                // args[2] is the authority; a null holder means that this app has no provider for
                // it.
                if (method.getName().equals("getContentProvider")) {
                    return provider((String) args[2]);
                }
                return method.invoke(ROBOLECTRIC, args);
            });

    /** A holder of this app's provider for the authority, made once as ActivityThread does, or null. */
    static ContentProviderHolder provider(String authority) throws Exception {
        // Resolution goes through the package manager, so only providers that the app's manifest
        // declares are found.
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        // A provider of another package is never instantiated here; null makes getContentProvider
        // report it missing.
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            return null;
        }
        ContentProvider provider = PROVIDERS.get(info.authority);
        if (provider == null) {
            // Built with its no-argument constructor, as ActivityThread does; attachInfo runs the
            // provider's onCreate before it is cached.
            provider = (ContentProvider) Class.forName(info.name).newInstance();
            provider.attachInfo(app, info);
            PROVIDERS.put(info.authority, provider);
        }
        // A fresh holder on each call, but all of them wrap the one cached provider's
        // IContentProvider.
        ContentProviderHolder holder = new ContentProviderHolder(info);
        holder.provider = provider.getIContentProvider();
        return holder;
    }

    /** The service of this app that the intent names, or null. */
    static ComponentName ownService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // resolveService handles explicit and implicit intents alike, and a match in another
        // package counts as not found.
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        if (resolved == null || !resolved.serviceInfo.packageName.equals(app.getPackageName())) {
            return null;
        }
        return new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
    }

    /** This app's service, created once as ActivityThread does. */
    static android.app.Service service(ComponentName component) throws Exception {
        android.app.Service service = SERVICES.get(component);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            // onCreate runs before the service is stored, so if it throws, nothing is cached and
            // the next call tries again.
            service = (android.app.Service) Class.forName(component.getClassName()).newInstance();
            // DEVICE is passed as the service's activity manager, so calls the service makes
            // through it, such as the one stopSelf makes, land in the proxy above.
            service.attach(app, (ActivityThread) RuntimeEnvironment.getActivityThread(), component.getClassName(), new Binder(), app, DEVICE);
            service.onCreate();
            SERVICES.put(component, service);
        }
        return service;
    }

    /** Robolectric's Context keeps service starts, stops and binds to itself; the device's ContextImpl asks the activity manager. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl {
        /**
         * The ContextImpl instance this shadow stands for, which the Direct reflector calls into.
         */
        @RealObject
        Object real;

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // A direct call runs the framework's own bindService, which asks
            // ActivityManager.getService() and so reaches the hook or DEVICE.
            return reflector(Direct.class, real).bindService(service, conn, flags);
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            reflector(Direct.class, real).unbindService(conn);
        }

        @Implementation
        protected ComponentName startService(Intent service) {
            return reflector(Direct.class, real).startService(service);
        }

        @Implementation
        protected boolean stopService(Intent service) {
            return reflector(Direct.class, real).stopService(service);
        }
    }

    /** Robolectric's Service keeps stopSelf to itself; the device's asks the activity manager. */
    @Implements(android.app.Service.class)
    public static class SelfStops extends ShadowService {
        @RealObject
        android.app.Service real;

        @Implementation
        protected void stopSelf(int startId) {
            // The framework's stopSelf hands the stop to the activity manager given at attach,
            // which for services built here is DEVICE.
            reflector(DirectStop.class, real).stopSelf(startId);
        }
    }

    @ForType(android.app.Service.class)
    interface DirectStop {
        /**
         * Direct bypasses the shadow and calls Service's own method, which would otherwise recurse
         * into SelfStops.
         */
        @org.robolectric.util.reflector.Direct
        void stopSelf(int startId);
    }

    /**
     * Each Direct method reaches ContextImpl's own code instead of Robolectric's shadow of it.
     */
    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        boolean bindService(Intent service, ServiceConnection conn, int flags);

        @org.robolectric.util.reflector.Direct
        void unbindService(ServiceConnection conn);

        @org.robolectric.util.reflector.Direct
        ComponentName startService(Intent service);

        @org.robolectric.util.reflector.Direct
        boolean stopService(Intent service);
    }

    /** Each test is a new process: no hooked service caches left by an earlier test, nothing started. */
    public static void newProcess() {
        // Emptying the IActivityManagerSingleton's instance makes Service.getService fall back to
        // DEVICE until a hook sets it again.
        ref.android.util.Singleton.mInstance.set(ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get(), null);
        // Null notification service and window session let the getService shadows below create
        // them again on first use.
        ref.android.app.NotificationManager.sService.set(null);
        ref.android.view.WindowManagerGlobal.sWindowSession.set(null);
        PROVIDERS.clear();
        SERVICES.clear();
        BOUND.clear();
        // Drops CServiceManager's kept instance, as a new process would not have it.
        CServiceManager.inst = null;
        // POSTED and INTENTS are the per-test records that tests assert on, so they must start
        // empty.
        POSTED.clear();
        INTENTS.clear();
    }

    /** What the device's notification manager was asked to show: package, tag, id and the notification. */
    public static final List<Object[]> POSTED = new ArrayList<>();

    /** The device's notification service records what is posted; Robolectric's NotificationManager keeps notify to itself. */
    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        @RealObject
        NotificationManager real;

        /**
         * Fallback for the notification calls that DEVICE does not record or answer.
         */
        static final INotificationManager ROBOLECTRIC = ReflectionHelpers.createNullProxy(INotificationManager.class);
        static final INotificationManager DEVICE = (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("enqueueNotificationWithTag")) {
                        // Keeps args[0], [2], [3] and [4] (package, tag, id, notification); the
                        // call then still falls through to the null proxy.
                        POSTED.add(new Object[]{args[0], args[2], args[3], args[4]});
                    }
                    if (method.getName().equals("getAppActiveNotifications")) {
                        // Builds one StatusBarNotification per recorded post, in posting order,
                        // with the package as both package and op package.
                        List<StatusBarNotification> active = new ArrayList<>();
                        for (Object[] p : POSTED) {
                            active.add(new StatusBarNotification((String) p[0], (String) p[0], (int) p[2], (String) p[1], 0, 0,
                                    (Notification) p[3], Process.myUserHandle(), null, 0));
                        }
                        return new ParceledListSlice<>(active);
                    }
                    return method.invoke(ROBOLECTRIC, args);
                });

        @Implementation
        protected static INotificationManager getService() {
            // Set only when empty, so a service that a hook put in sService is kept and returned.
            if (ref.android.app.NotificationManager.sService.get() == null) {
                ref.android.app.NotificationManager.sService.set(DEVICE);
            }
            return (INotificationManager) ref.android.app.NotificationManager.sService.get();
        }

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // The framework's notify ends in enqueueNotificationWithTag on getService(), which is
            // DEVICE unless a hook replaced it.
            reflector(DirectNotify.class, real).notify(tag, id, notification);
        }

        @Implementation
        public StatusBarNotification[] getActiveNotifications() {
            // The framework's getActiveNotifications asks the service for
            // getAppActiveNotifications, which DEVICE builds from POSTED.
            return reflector(DirectNotify.class, real).getActiveNotifications();
        }
    }

    @ForType(NotificationManager.class)
    interface DirectNotify {
        @org.robolectric.util.reflector.Direct
        void notify(String tag, int id, Notification notification);

        @org.robolectric.util.reflector.Direct
        StatusBarNotification[] getActiveNotifications();
    }

    /** The device's Instrumentation asks the process's activity manager to start an activity; Robolectric's keeps the start to itself. */
    @Implements(Instrumentation.class)
    public static class Starts extends ShadowInstrumentation {
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                                   Intent intent, int requestCode, Bundle options) {
            try {
                // Goes to ActivityManager.getService(), so a hook sees the start, or DEVICE
                // records the intent in INTENTS.
                ActivityManager.getService().startActivity(null, who.getOpPackageName(), intent, null, token, null, requestCode, 0, null, options);
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
            // A null result means the caller gets no immediate activity result, as when the
            // device's start is asynchronous.
            return null;
        }
    }

    /** The device's WindowManagerGlobal keeps the process's window session in sWindowSession, where it can be replaced; Robolectric's keeps its own. */
    @Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
    public static class Windows extends ShadowWindowManagerGlobal {
        @Implementation
        protected static synchronized IWindowSession getWindowSession() {
            if (ref.android.view.WindowManagerGlobal.sWindowSession.get() == null) {
                // Robolectric's session seeds the field on first use only; after that the field's
                // content, possibly a hook's replacement, is returned.
                ref.android.view.WindowManagerGlobal.sWindowSession.set(ShadowWindowManagerGlobal.getWindowSession());
            }
            return (IWindowSession) ref.android.view.WindowManagerGlobal.sWindowSession.get();
        }
    }

    /** As on the device, ActivityManagerNative.getDefault() is ActivityManager.getService(). */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class Native extends ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            return Service.getService();
        }
    }

    @Implements(ActivityManager.class)
    public static class Service extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // The process's IActivityManagerSingleton is where hooks install their replacement
            // activity manager.
            Object singleton = ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get();
            Object instance = ref.android.util.Singleton.mInstance.get(singleton);
            // DEVICE is returned but never stored, so clearing the singleton in newProcess is
            // enough to remove a hook.
            return instance != null ? (IActivityManager) instance : DEVICE;
        }
    }
}

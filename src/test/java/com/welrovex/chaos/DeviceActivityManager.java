package com.welrovex.chaos;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.app.INotificationManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;

import com.welrovex.chaos.helper.utils.ArgUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;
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
    static final Map<String, ContentProvider> PROVIDERS = new HashMap<>();
    static final Map<ComponentName, android.app.Service> SERVICES = new HashMap<>();
    /** The intents of each intent sender made (which the system starts when it is sent) and of each activity started. */
    public static final List<Intent[]> INTENTS = new ArrayList<>();
    static final IActivityManager ROBOLECTRIC = ReflectionHelpers.createNullProxy(IActivityManager.class);
    static final IActivityManager DEVICE = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
            new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                if (method.getName().startsWith("getIntentSender")) {
                    INTENTS.add(ArgUtils.findInstance(args, Intent[].class));
                    return IIntentSender.Stub.asInterface(new Binder());
                }
                if (method.getName().equals("startActivity") || method.getName().equals("sendIntentSender")) {
                    INTENTS.add(new Intent[]{ArgUtils.findInstance(args, Intent.class)});
                    return ActivityManager.START_SUCCESS;
                }
                if (method.getName().equals("startService")) {
                    ComponentName component = ownService((Intent) args[1]);
                    if (component != null) {
                        service(component).onStartCommand((Intent) args[1], 0, 1);
                    }
                    return component;
                }
                if (method.getName().startsWith("bindService")) {
                    ComponentName component = ownService((Intent) args[2]);
                    if (component == null) {
                        return 0;
                    }
                    ((IServiceConnection) args[4]).connected(component, service(component).onBind((Intent) args[2]), false);
                    return 1;
                }
                if (method.getName().equals("getContentProvider")) {
                    return provider((String) args[2]);
                }
                return method.invoke(ROBOLECTRIC, args);
            });

    /** A holder of this app's provider for the authority, made once as ActivityThread does, or null. */
    static ContentProviderHolder provider(String authority) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            return null;
        }
        ContentProvider provider = PROVIDERS.get(info.authority);
        if (provider == null) {
            provider = (ContentProvider) Class.forName(info.name).newInstance();
            provider.attachInfo(app, info);
            PROVIDERS.put(info.authority, provider);
        }
        ContentProviderHolder holder = new ContentProviderHolder(info);
        holder.provider = provider.getIContentProvider();
        return holder;
    }

    /** The service of this app that the intent names, or null. */
    static ComponentName ownService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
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
            service = (android.app.Service) Class.forName(component.getClassName()).newInstance();
            service.attach(app, (ActivityThread) RuntimeEnvironment.getActivityThread(), component.getClassName(), new Binder(), app, DEVICE);
            service.onCreate();
            SERVICES.put(component, service);
        }
        return service;
    }

    /** Robolectric's Context keeps binds to itself; the device's ContextImpl asks the activity manager. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl {
        @RealObject
        Object real;

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            return reflector(Direct.class, real).bindService(service, conn, flags);
        }
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        boolean bindService(Intent service, ServiceConnection conn, int flags);
    }

    /** Each test is a new process: no hooked service caches left by an earlier test, nothing started. */
    public static void newProcess() {
        ref.android.util.Singleton.mInstance.set(ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get(), null);
        ref.android.app.NotificationManager.sService.set(null);
        PROVIDERS.clear();
        SERVICES.clear();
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

        static final INotificationManager ROBOLECTRIC = ReflectionHelpers.createNullProxy(INotificationManager.class);
        static final INotificationManager DEVICE = (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("enqueueNotificationWithTag")) {
                        POSTED.add(new Object[]{args[0], args[2], args[3], args[4]});
                    }
                    return method.invoke(ROBOLECTRIC, args);
                });

        @Implementation
        protected static INotificationManager getService() {
            if (ref.android.app.NotificationManager.sService.get() == null) {
                ref.android.app.NotificationManager.sService.set(DEVICE);
            }
            return (INotificationManager) ref.android.app.NotificationManager.sService.get();
        }

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            reflector(DirectNotify.class, real).notify(tag, id, notification);
        }
    }

    @ForType(NotificationManager.class)
    interface DirectNotify {
        @org.robolectric.util.reflector.Direct
        void notify(String tag, int id, Notification notification);
    }

    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class Native extends ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            return DEVICE;
        }
    }

    @Implements(ActivityManager.class)
    public static class Service extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            Object singleton = ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get();
            Object instance = ref.android.util.Singleton.mInstance.get(singleton);
            return instance != null ? (IActivityManager) instance : DEVICE;
        }
    }
}

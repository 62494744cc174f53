package com.welrovex.chaos;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's activity manager, where Robolectric's answers null: ActivityManager.getService() is the process's
 * singleton (which the hooks replace) over the system's (getDefault), whose getContentProvider starts an installed
 * provider in this process.
 */
public class DeviceActivityManager {
    static final Map<String, ContentProvider> STARTED = new HashMap<>();
    static final IActivityManager DEVICE = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
            new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                if (!method.getName().equals("getContentProvider")) {
                    return method.invoke(ReflectionHelpers.createNullProxy(IActivityManager.class), args);
                }
                ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider((String) args[2], 0);
                if (info == null) {
                    return null;
                }
                ContentProvider provider = STARTED.get(info.authority);
                if (provider == null) {
                    provider = (ContentProvider) Class.forName(info.name).newInstance();
                    provider.attachInfo(RuntimeEnvironment.getApplication(), info);
                    STARTED.put(info.authority, provider);
                }
                ContentProviderHolder holder = new ContentProviderHolder(info);
                holder.provider = provider.getIContentProvider();
                return holder;
            });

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

        /** Each test is a new process: no hooked singleton and no started providers. */
        @Resetter
        public static void resetDevice() {
            ref.android.util.Singleton.mInstance.set(ref.android.app.ActivityManagerOreo.IActivityManagerSingleton.get(), null);
            STARTED.clear();
        }
    }
}

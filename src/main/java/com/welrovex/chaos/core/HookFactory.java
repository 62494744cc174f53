package com.welrovex.chaos.core;

import android.os.Build;

import com.welrovex.chaos.plugin.activity.ActivityClientHook;
import com.welrovex.chaos.plugin.activity.ActivityTaskManagerHook;
import com.welrovex.chaos.plugin.activity.UriGrantsManagerHook;
import com.welrovex.chaos.plugin.alarm.AlarmManagerHook;
import com.welrovex.chaos.plugin.permission.PermissionManagerHook;
import com.welrovex.chaos.plugin.clipboard.ClipboardHook;
import com.welrovex.chaos.plugin.connectivity.ConnectivityHook;
import com.welrovex.chaos.plugin.hook.android.am.ActivityManagerStub;
import com.welrovex.chaos.plugin.hook.android.am.HCallbackStub;
import com.welrovex.chaos.plugin.hook.base.Hook;
import com.welrovex.chaos.plugin.inputmethod.InputMethodHook;
import com.welrovex.chaos.plugin.jobscheduler.JobSchedulerHook;
import com.welrovex.chaos.plugin.keystore.KeystoreHook;
import com.welrovex.chaos.plugin.mediarouter.MediaRouterHook;
import com.welrovex.chaos.plugin.notification.NotificationHook;
import com.welrovex.chaos.plugin.os.OsHook;
import com.welrovex.chaos.plugin.shortcut.ShortcutHook;
import com.welrovex.chaos.plugin.telephony.SubscriptionHook;
import com.welrovex.chaos.plugin.window.session.WindowSessionHook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and installs the hooks of this process. The activity manager side (which filters each
 * call by process type itself) is hooked in every process; the system service hooks only in a
 * plugin process.
 */
public class HookFactory {
    private static final HookFactory INSTANCE = new HookFactory();

    private final Map<Class<?>, Hook> mHooks = new LinkedHashMap<>();

    public static HookFactory getInstance() {
        return INSTANCE;
    }

    private static List<Class<? extends Hook>> hookClasses() {
        int sdk = Build.VERSION.SDK_INT;
        List<Class<? extends Hook>> list = new ArrayList<>();
        list.add(ActivityManagerStub.class);
        if (sdk >= Build.VERSION_CODES.Q) {
            list.add(ActivityTaskManagerHook.class);
        }
        if (sdk >= Build.VERSION_CODES.S) {
            list.add(ActivityClientHook.class);
        }
        list.add(HCallbackStub.class);
        if (!ChaosCore.getInstance().isPluginProcess()) {
            return list;
        }
        list.add(OsHook.class);
        list.add(NotificationHook.class);
        list.add(ClipboardHook.class);
        list.add(ConnectivityHook.class);
        list.add(InputMethodHook.class);
        list.add(KeystoreHook.class);
        list.add(MediaRouterHook.class);
        list.add(SubscriptionHook.class);
        list.add(AlarmManagerHook.class);
        list.add(JobSchedulerHook.class);
        list.add(WindowSessionHook.class);
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            list.add(ShortcutHook.class);
        }
        if (sdk >= Build.VERSION_CODES.Q) {
            list.add(UriGrantsManagerHook.class);
        }
        if (sdk >= Build.VERSION_CODES.R) {
            list.add(PermissionManagerHook.class);
        }
        return list;
    }

    /** Installs each hook; one that cannot be built here (e.g. its service is absent) is skipped. */
    public void setup() {
        for (Class<? extends Hook> c : hookClasses()) {
            install(c);
        }
    }

    private Hook install(Class<? extends Hook> c) {
        try {
            Hook hook = c == HCallbackStub.class ? HCallbackStub.getInstance()
                    : c == WindowSessionHook.class ? windowSessionHook()
                    : c.getDeclaredConstructor().newInstance();
            hook.registerHookMethods();
            hook.hook();
            synchronized (mHooks) {
                mHooks.put(c, hook);
            }
            return hook;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Wraps the process's window session, which its windows are added and laid out through; its hook() installs nothing. */
    private static Hook windowSessionHook() {
        WindowSessionHook hook = new WindowSessionHook(ref.android.view.WindowManagerGlobal.getWindowSession.invoke());
        ref.android.view.WindowManagerGlobal.sWindowSession.set(hook.getContainer().getProxy());
        return hook;
    }

    public Hook getHook(Class<?> c) {
        synchronized (mHooks) {
            return mHooks.get(c);
        }
    }

    /** Puts a hook back in place when something has replaced it since it was installed. */
    public void checkHook(Class<? extends Hook> c) {
        Hook hook = getHook(c);
        if (hook != null && hook.isHookFailed()) {
            hook.hook();
        }
    }

    /** Builds the hook again over the object it wraps now, and installs it. */
    public void rehook(Class<? extends Hook> c) {
        install(c);
    }
}

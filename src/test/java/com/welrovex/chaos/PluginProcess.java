package com.welrovex.chaos;

import android.os.IBinder;

import com.sample.echoplugin.Echo;

import org.junit.After;
import org.junit.BeforeClass;

import java.util.Map;

/** Each test of the plugin runs in a new process: nothing left by an earlier test. */
public abstract class PluginProcess {
    /** The plugin's LoadedApk makes its class loader the thread's; Robolectric runs the next test on the same thread and classes. */
    final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    @BeforeClass
    public static void newProcess() {
        DeviceActivityManager.newProcess();
    }

    /** The service that ServiceManager's cache holds (where the hooks put theirs); Robolectric's ServiceManager does not read it. */
    @SuppressWarnings("unchecked")
    static IBinder cached(String name) {
        return ((Map<String, IBinder>) ref.android.os.ServiceManager.sCache.get()).get(name);
    }

    @After
    public void endProcess() {
        Thread.currentThread().setContextClassLoader(contextLoader);
        Echo.LOG.clear();
        DeviceActivityManager.newProcess();
    }
}

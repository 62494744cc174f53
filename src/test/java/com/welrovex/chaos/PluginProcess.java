package com.welrovex.chaos;

import com.sample.echoplugin.Echo;

import org.junit.After;
import org.junit.BeforeClass;

/** Each test of the plugin runs in a new process: nothing left by an earlier test. */
public abstract class PluginProcess {
    /** The plugin's LoadedApk makes its class loader the thread's; Robolectric runs the next test on the same thread and classes. */
    final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    @BeforeClass
    public static void newProcess() {
        DeviceActivityManager.newProcess();
    }

    @After
    public void endProcess() {
        Thread.currentThread().setContextClassLoader(contextLoader);
        Echo.LOG.clear();
        DeviceActivityManager.newProcess();
    }
}

package com.welrovex.chaos;

import android.app.ActivityThread;
import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.net.IConnectivityManager;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Pair;

import com.welrovex.chaos.core.HookFactory;
import com.welrovex.chaos.host.job.JobStub;
import com.welrovex.chaos.host.job.OriJob;
import com.welrovex.chaos.host.job.VJobSchedulerService;
import com.welrovex.chaos.plugin.connectivity.ConnectivityHook;
import com.welrovex.chaos.plugin.hook.base.PackageNameArgHook;
import com.welrovex.chaos.plugin.hook.base.PluginHook;
import com.welrovex.chaos.plugin.stub.StubJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** In a plugin slot process the app's start installs the service hooks in place of the system's binders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HookFrameworkTest.SlotProcess.class)
public class HookFrameworkTest {
    /** The one JVM plays plugin slot :p0; ChaosRuntime picks the process type by name. */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class SlotProcess extends ShadowActivityThread {
        @Implementation
        protected String getProcessName() {
            return "com.welrovex.chaosapp:p0";
        }

        /** Robolectric's system package manager binder lacks getPackageInfo and the sandbox name that an activity launch reads; the device answers them. */
        @Implementation
        public static Object getPackageManager() {
            final Object system = ShadowActivityThread.getPackageManager();
            return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("getSdkSandboxPackageName")) {
                    return "com.android.sdksandbox";
                }
                if (method.getName().equals("getPackageInfo")) {
                    try {
                        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo((String) args[0], 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        return null;
                    }
                }
                try {
                    return method.invoke(system, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
    }

    /** The one JVM plays the host's main process (named as its package), with SlotProcess's package manager answers. */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class MainProcess extends SlotProcess {
        @Implementation
        protected String getProcessName() {
            return "com.welrovex.chaosapp";
        }
    }

    @Test
    public void pluginProcessGetsTheServiceHooks() throws Exception {
        RuntimeEnvironment.getApplication();
        assertNotNull(HookFactory.getInstance().getHook(ConnectivityHook.class));
        // ServiceManager.getService answers from sCache first; Robolectric's shadow of it does not,
        // so the cache itself is read here.
        IBinder binder = PluginProcess.cached(Context.CONNECTIVITY_SERVICE);
        assertTrue(binder instanceof PluginHook);
        IInterface service = binder.queryLocalInterface("android.net.IConnectivityManager");
        assertTrue(service instanceof IConnectivityManager);
        assertTrue(Proxy.isProxyClass(service.getClass()));
    }

    /** The job scheduler hook routes schedule to the host's scheduler, which keeps the plugin's job under a stub id. */
    @Test
    public void scheduleIsRoutedToTheHostJobScheduler() throws Exception {
        RuntimeEnvironment.getApplication();
        DaemonBinding.install(RuntimeEnvironment.getApplication());
        IBinder binder = PluginProcess.cached(Context.JOB_SCHEDULER_SERVICE);
        IJobScheduler scheduler = (IJobScheduler) binder.queryLocalInterface("android.app.job.IJobScheduler");
        ComponentName echo = new ComponentName("com.sample.echoplugin", "com.sample.echoplugin.EchoJobService");
        JobInfo job = new JobInfo.Builder(7, echo).setOverrideDeadline(0).build();
        assertEquals(1, scheduler.schedule(null, job));
        assertEquals(StubJob.class.getName(), job.getService().getClassName());
        Pair<JobStub, OriJob> kept = VJobSchedulerService.get().getJob(job.getId());
        assertEquals("com.sample.echoplugin", kept.first.packageName);
        assertEquals(echo.getClassName(), kept.second.serviceName);
    }

    /** An argument hook's rule: the plugin's package name becomes the host's, any other stays. */
    @Test
    public void packageArgumentOfThePluginBecomesTheHost() {
        RuntimeEnvironment.getApplication();
        Object[] args = {"com.sample.echoplugin", 3};
        new PackageNameArgHook(0).beforeCall(null, null, args);
        assertEquals("com.welrovex.chaosapp", args[0]);
        Object[] other = {"com.other.app"};
        new PackageNameArgHook(0).beforeCall(null, null, other);
        assertEquals("com.other.app", other[0]);
    }
}

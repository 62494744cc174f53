package com.welrovex.chaos;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityTaskManager;
import android.app.JobSchedulerImpl;
import android.app.PendingIntent;
import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IShortcutService;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.view.inputmethod.EditorInfo;
import android.window.ImeOnBackInvokedDispatcher;

import com.android.internal.inputmethod.IInputMethodClient;
import com.android.internal.inputmethod.IRemoteAccessibilityInputConnection;
import com.android.internal.inputmethod.IRemoteInputConnection;
import com.android.internal.telephony.ISub;
import com.sample.echoplugin.EchoActions;
import com.sample.echoplugin.EchoActivity;
import com.welrovex.chaos.core.HookFactory;
import com.welrovex.chaos.host.job.VJobSchedulerService;
import com.welrovex.chaos.plugin.activity.ActivityTaskManagerHook;
import com.welrovex.chaos.plugin.connectivity.ConnectivityHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.inputmethod.InputMethodHook;
import com.welrovex.chaos.plugin.stub.StubPendingActivity;
import com.welrovex.chaos.plugin.telephony.SubscriptionHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The plugin's calls in the forms SDK 35's framework makes them reach the hooks' handlers and get answers of the types
 * the framework expects. Robolectric shadows the managers' methods: the framework's own code is run on a manager made
 * as the device makes it, over the service that ServiceManager's cache holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
public class Sdk35HooksTest extends PluginProcess {
    static final String PLUGIN = PluginPathsTest.PLUGIN;

    /** The plugin's jobs through JobSchedulerImpl: the engine's jobs come back as the namespace calls' types, and cancelAll clears them. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceJobScheduler.class})
    public void jobSchedulerNamespaceCallsReachTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the engine's singleton outlives Robolectric's application of an earlier test: it keeps this process's scheduler
        ReflectionHelpers.setField(VJobSchedulerService.get(), "mJobScheduler", app.getSystemService(JobScheduler.class));
        EchoActivity activity = PluginPathsTest.pluginStarted(app);
        JobSchedulerApi scheduler = reflector(JobSchedulerApi.class,
                new JobSchedulerImpl(activity, IJobScheduler.Stub.asInterface(cached(Context.JOB_SCHEDULER_SERVICE))));
        assertEquals(JobScheduler.RESULT_SUCCESS, scheduler.schedule(EchoActions.echoJob(activity, 5, "a")));
        assertEquals(JobScheduler.RESULT_SUCCESS, scheduler.enqueue(EchoActions.echoJob(activity, 6, "b"), new JobWorkItem(new Intent())));
        assertEquals(2, scheduler.getAllPendingJobs().size());
        assertEquals(2, scheduler.getPendingJobsInAllNamespaces().get(null).size());
        assertEquals("a", scheduler.getPendingJob(5).getExtras().getString("text"));
        scheduler.cancelAll();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    /** The host's jobs come from the system's scheduler as copies, which the engine rewrites for the plugin. */
    @Implements(value = JobSchedulerImpl.class, isInAndroidSdk = false)
    public static class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public List<JobInfo> getAllPendingJobs() {
            List<JobInfo> copies = new ArrayList<>();
            for (JobInfo job : super.getAllPendingJobs()) {
                Parcel parcel = Parcel.obtain();
                job.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                copies.add(JobInfo.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            }
            return copies;
        }
    }

    @ForType(JobSchedulerImpl.class)
    interface JobSchedulerApi {
        @Direct
        int schedule(JobInfo job);

        @Direct
        int enqueue(JobInfo job, JobWorkItem work);

        @Direct
        List<JobInfo> getAllPendingJobs();

        Map<String, List<JobInfo>> getPendingJobsInAllNamespaces();

        @Direct
        JobInfo getPendingJob(int id);

        @Direct
        void cancelAll();
    }

    /** ShortcutManager's calls get the hook's answers as the binder's own return types, and requestPinShortcut's future its text. */
    @Test
    public void shortcutCallsGetAnswersOfTheirTypes() throws Exception {
        EchoActivity activity = PluginPathsTest.pluginStarted(RuntimeEnvironment.getApplication());
        ShortcutApi shortcuts = reflector(ShortcutApi.class,
                new ShortcutManager(activity, IShortcutService.Stub.asInterface(cached(Context.SHORTCUT_SERVICE))));
        ShortcutInfo info = new ShortcutInfo.Builder(activity, "echo").setShortLabel("echo")
                .setIntent(EchoActions.echoIntent(activity, "s")).build();
        assertTrue(shortcuts.setDynamicShortcuts(Collections.singletonList(info)));
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        assertFalse(shortcuts.requestPinShortcut(info, null));
    }

    @ForType(ShortcutManager.class)
    interface ShortcutApi {
        @Direct
        boolean setDynamicShortcuts(List<ShortcutInfo> shortcuts);

        @Direct
        List<ShortcutInfo> getPinnedShortcuts();

        @Direct
        boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender resultIntent);
    }

    /** The plugin sends its pending activity with a fill-in: the sender is found after the caller's thread, and StubPendingActivity starts the filled-in activity. */
    @Test
    public void sendOfAPendingActivityStartsItFilledIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = PluginPathsTest.pluginStarted(app);
        // PendingIntent.getActivity and send(context, code, fillIn), past the overloads Robolectric shadows
        PendingIntent pending = reflector(PendingIntentApi.class).getActivity(activity, 4, new Intent(activity, EchoActivity.class),
                PendingIntent.FLAG_MUTABLE, null);
        reflector(PendingIntentApi.class, pending).send(activity, 0, new Intent().putExtra("text", "filled"), null, null, null, null);
        List<Intent[]> intents = DeviceActivityManager.INTENTS;
        Intent launched = new Intent(intents.get(intents.size() - 2)[0]);
        assertEquals(StubPendingActivity.class.getName(), launched.getComponent().getClassName());
        // the system fills the sender's intent in with what sendIntentSender was handed, and starts it
        launched.fillIn(intents.get(intents.size() - 1)[0], 0);
        SystemLaunch.deliver(app, launched);
        EchoActivity filled = (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
        assertEquals("Echo: filled (#2)", filled.shown().toString());
    }

    @ForType(PendingIntent.class)
    interface PendingIntentApi {
        @Static
        @Direct
        PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, Bundle options);

        @Direct
        void send(Context context, int code, Intent intent, PendingIntent.OnFinished onFinished, Handler handler,
                String requiredPermission, Bundle options);
    }

    /** The input method manager's calls go through the global invoker's cached service: the hook has replaced it, and its handler gives the editor the host package. */
    @Test
    public void inputMethodCallsOfTheGlobalInvokerReachTheHook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputMethodHook hook = (InputMethodHook) HookFactory.getInstance().getHook(InputMethodHook.class);
        assertFalse(hook.isHookFailed());
        EditorInfo editor = new EditorInfo();
        editor.packageName = PLUGIN;
        // what InputMethodManager.startInputInner calls (Robolectric shadows that)
        ReflectionHelpers.callStaticMethod(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"),
                "startInputOrWindowGainedFocus", from(int.class, 1), from(IInputMethodClient.class, null), from(IBinder.class, null),
                from(int.class, 0), from(int.class, 0), from(int.class, 0), from(EditorInfo.class, editor),
                from(IRemoteInputConnection.class, null), from(IRemoteAccessibilityInputConnection.class, null), from(int.class, 35),
                from(int.class, 0), from(ImeOnBackInvokedDispatcher.class, null));
        assertEquals(app.getPackageName(), editor.packageName);
    }

    /** The device's service of the interface: it records each call's name and arguments and answers the type's default. */
    static IInterface device(Class<? extends IInterface> type, List<Object[]> calls) {
        Binder binder = new Binder();
        return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            calls.add(new Object[]{method.getName(), args});
            Class<?> r = method.getReturnType();
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    /** Calls with the caller's package and attribution tag get the host package in place of the package; the tag stays. */
    @Test
    public void callingPackageBecomesTheHostAndTheTagStays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = PluginPathsTest.pluginStarted(app);
        List<Object[]> calls = new ArrayList<>();
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class, device(IConnectivityManager.class, calls));
        ShadowServiceManager.addBinderService("isub", ISub.class, device(ISub.class, calls));
        ShadowServiceManager.addBinderService(Context.ACTIVITY_TASK_SERVICE, IActivityTaskManager.class, device(IActivityTaskManager.class, calls));
        HookFactory.getInstance().rehook(ConnectivityHook.class);
        HookFactory.getInstance().rehook(SubscriptionHook.class);
        HookFactory.getInstance().rehook(ActivityTaskManagerHook.class);
        Context tagged = activity.createAttributionContext("echo");
        reflector(ConnectivityApi.class, new ConnectivityManager(tagged, IConnectivityManager.Stub.asInterface(cached(Context.CONNECTIVITY_SERVICE))))
                .getNetworkCapabilities(new Network(100));
        // what SubscriptionManager.getActiveSubscriptionInfo calls (TelephonyManager asks Robolectric's ServiceManager, which skips its cache)
        ISub.Stub.asInterface(cached("isub")).getActiveSubscriptionInfo(1, tagged.getOpPackageName(), tagged.getAttributionTag());
        // what Instrumentation.execStartActivity calls (Robolectric shadows that), for an activity of another app
        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IActivityTaskManager tasks = (IActivityTaskManager) ((ServiceHook) HookFactory.getInstance().getHook(ActivityTaskManagerHook.class)).getContainer().getProxy();
        tasks.startActivity(ActivityThread.currentActivityThread().getApplicationThread(), tagged.getOpPackageName(), tagged.getAttributionTag(),
                new Intent().setComponent(other), null, null, null, -1, 0, null, null);
        assertEquals(3, calls.size());
        for (Object[] call : calls) {
            Object[] args = (Object[]) call[1];
            List<Object> strings = new ArrayList<>();
            for (Object arg : args) {
                if (arg instanceof String) {
                    strings.add(arg);
                }
            }
            assertEquals(call[0].toString(), Arrays.asList(app.getPackageName(), "echo"), strings);
        }
    }

    @ForType(ConnectivityManager.class)
    interface ConnectivityApi {
        @Direct
        NetworkCapabilities getNetworkCapabilities(Network network);
    }
}

package com.welrovex.chaos;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ContentProviderHolder;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.IContentProvider;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.os.Parcel;

import com.sample.echoplugin.Echo;
import com.sample.echoplugin.EchoActions;
import com.sample.echoplugin.EchoActivity;
import com.sample.echoplugin.EchoService;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.HookFactory;
import com.welrovex.chaos.host.am.VActivityManagerService;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.plugin.stub.ChooserActivity;
import com.welrovex.chaos.plugin.stub.StubBridgeActivity;
import com.welrovex.chaos.plugin.stub.StubBridgePrepareActivity;
import com.welrovex.chaos.plugin.stub.StubJob;
import com.welrovex.chaos.plugin.stub.StubNotificationPendingActivity;
import com.welrovex.chaos.plugin.stub.StubPendingActivity;
import com.welrovex.chaos.plugin.stub.StubPendingReceiver;
import com.welrovex.chaos.plugin.stub.StubShortcutHandleActivity;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.parcel.IntentInfoParcel;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.activity.ActivityClientHook;
import com.welrovex.chaos.plugin.hook.android.am.ActivityManagerStub;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;
import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.BridgeApps;
import stubs.ManagerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plugin reached through the engine, as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class PluginPathsTest extends PluginProcess {
    static final String PLUGIN = "com.sample.echoplugin";

    @Test
    public void launchInstallsThePluginAndStartsItsActivityInAStub() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManagerApp.install(app);
        DaemonBinding.install(app);
        PluginInstall.install(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent stub = null;
        for (int i = 0; i < 250 && stub == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            stub = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(stub);
        assertTrue(stub.getComponent().getClassName().startsWith(StubManifest.STUB_ACTIVITY + "$"));
        IntentInfoParcel launch = new IntentInfoParcel(stub);
        assertEquals(PLUGIN + ".EchoActivity", launch.info.name);
        assertEquals(PLUGIN + ".EchoActivity", launch.intent.getComponent().getClassName());
        assertEquals(PluginInstall.apkPath(), ChaosCore.getInstance().getPluginInfo2(PLUGIN).getApkPath());
        assertTrue(splash.isFinishing());
    }

    /** In the plugin's slot process the plugin's own application is made from its installed package. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void slotProcessBindsThePluginApplication() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginInstalled(app);
        PluginImpl.get().bindApplication(PLUGIN, PLUGIN);
        assertTrue(PluginImpl.get().isApplicationBound());
        assertEquals(PLUGIN, PluginImpl.get().getPluginApplication().getPackageName());

        // path 3: a broadcast to the plugin's manifest receiver reaches it through StubStaticReceiver. Robolectric keeps its
        // receiver registry on the Instrumentation that was in place when they registered, before AppInstrumentation.
        ref.android.app.ActivityThread.mInstrumentation.set(ChaosRuntime.activityThread, AppInstrumentation.getDefault().origInstrumention);
        app.sendBroadcast(IntentUtils.toStubBroadcastIntent(new Intent(PLUGIN + ".ECHO").putExtra("text", "hi")));
        awaitReceiver(1);
        assertEquals("receiver:hi#1", Echo.LOG.get(Echo.LOG.size() - 1));
        // and a pending broadcast of the plugin is made a StubPendingReceiver one, which passes it on when the system sends it
        ActivityManager.getService().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_BROADCAST, PLUGIN, null, null, null, 6,
                new Intent[]{new Intent(PLUGIN + ".ECHO").putExtra("text", "pb")}, null, PendingIntent.FLAG_IMMUTABLE, null, 0);
        Intent pending = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        assertEquals(StubPendingReceiver.class.getName(), pending.getComponent().getClassName());
        new StubPendingReceiver().onReceive(app, pending);
        awaitReceiver(2);
        assertEquals("receiver:pb#2", Echo.LOG.get(Echo.LOG.size() - 1));

        // path 2: the plugin starts its service; the hook has the slot's stub service started, which hands the start on
        ActivityManager.getService().startService(null, new Intent("echo").setClassName(PLUGIN, PLUGIN + ".EchoService").putExtra("text", "svc"),
                null, false, PLUGIN, null, 0);
        assertEquals("start:svc#1", Echo.LOG.get(Echo.LOG.size() - 1));
    }

    static void awaitReceiver(int count) throws InterruptedException {
        for (int i = 0; i < 200 && Echo.count("receiver") < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The system's launch of the stub reaches HCallbackStub, which binds the plugin and has the plugin's own activity made. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void launchCreatesThePluginActivityInTheSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        assertEquals("Echo: hello (#1)", activity.shown().toString());
        assertTrue(PluginImpl.get().isEnvironmentPrepared());
        assertEquals(PLUGIN, activity.getApplication().getPackageName());
    }

    /** A query of the plugin's authority is mapped to the slot's stub provider, and the plugin's provider answers. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void providerQueryReachesThePluginProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        IContentProvider provider = ((ActivityThread) ChaosRuntime.activityThread).acquireProvider(activity, PLUGIN + ".echo", 0, true);
        Cursor c = provider.query(activity.getAttributionSource(), Uri.parse("content://" + PLUGIN + ".echo/ask"), null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("provider:ask#1", c.getString(0));
        c.close();
    }

    /** The plugin binds its service: the hook turns it into the slot's stub service, and the plugin gets its service's own binder. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Binds.class})
    public void bindServiceFromThePluginConnectsItsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        final IBinder[] bound = new IBinder[1];
        final ComponentName[] named = new ComponentName[1];
        assertTrue(activity.bindService(new Intent(activity, EchoService.class).putExtra("text", "b"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                named[0] = name;
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(PLUGIN, PLUGIN + ".EchoService"), named[0]);
        assertEquals("bind:b#1", Echo.LOG.get(Echo.LOG.size() - 1));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeString("ping");
        bound[0].transact(EchoService.ECHO, data, reply, 0);
        assertEquals("binder:ping#1", reply.readString());
        data.recycle();
        reply.recycle();
    }

    /**
     * The plugin's stopSelf with a stale start id leaves its service running, its stopService stops it, and its unbind reaches the
     * service, which is destroyed once unbound, in a slot process whose pid is not its slot number (as on a device).
     */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Binds.class, DeviceActivityManager.SelfStops.class})
    public void stopServiceStopSelfAndUnbindReachThePluginService() throws Exception {
        ShadowProcess.setPid(4321);
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        Intent service = new Intent(activity, EchoService.class);
        activity.startService(new Intent(service).putExtra("text", "a"));
        activity.startService(new Intent(service).putExtra("text", "b").putExtra("stopSelf", 1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(0, Echo.count("destroy"));
        assertTrue(activity.stopService(service));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("destroy:null#1", Echo.LOG.get(Echo.LOG.size() - 1));

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        assertTrue(activity.bindService(new Intent(service).putExtra("text", "u"), connection, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        activity.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unbind:u#1", Echo.LOG.get(Echo.LOG.size() - 2));
        assertEquals("destroy:null#2", Echo.LOG.get(Echo.LOG.size() - 1));
    }

    /** A job the plugin schedules is kept by the host under a stub job; when the system runs that, the plugin's JobService runs. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Binds.class})
    public void jobScheduledByThePluginRunsItsJobService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        // JobSchedulerImpl calls the service that ServiceManager holds in its cache (Robolectric's shadow of it does not)
        IBinder binder = cached(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = EchoActions.echoJob(activity, 5, "tick");
        assertEquals(JobScheduler.RESULT_SUCCESS, ((IJobScheduler) binder.queryLocalInterface("android.app.job.IJobScheduler")).schedule(null, job));
        // the job was made the host's stub job, which the system runs
        assertEquals(StubJob.class.getName(), job.getService().getClassName());
        IJobService service = IJobService.Stub.asInterface(DeviceActivityManager.service(job.getService()).onBind(new Intent()));
        service.startJob(new JobParameters(new Binder(), null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("job:tick#1", Echo.LOG.get(Echo.LOG.size() - 1));
    }

    /** A notification the plugin posts is shown under the host with a stub id; its click goes back through StubNotificationPendingActivity to the plugin. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Notifications.class})
    public void notificationOfThePluginIsShownUnderTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        EchoActions.postNotification(activity, 3, "note");
        Object[] posted = DeviceActivityManager.POSTED.get(DeviceActivityManager.POSTED.size() - 1);
        assertEquals(app.getPackageName(), posted[0]);
        ((Notification) posted[3]).contentIntent.send();
        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(StubNotificationPendingActivity.class.getName(), click.getComponent().getClassName());
        SystemLaunch.deliver(app, click);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(PLUGIN, PLUGIN + ".EchoActivity"), back.getComponent());
        assertEquals("note", back.getStringExtra("text"));
    }

    /** A plugin's pending activity is made a StubPendingActivity, a host shortcut opens StubShortcutHandleActivity and a chooser ChooserActivity; each starts the plugin's activity in a stub. A pending service starts its service. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void pendingIntentsShortcutAndChooserReachThePlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        // what PendingIntent.getActivity asks the activity manager for
        assertNotNull(ActivityManager.getService().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_ACTIVITY, PLUGIN, null, null, null, 4,
                new Intent[]{EchoActions.echoIntent(activity, "pend")}, null, PendingIntent.FLAG_IMMUTABLE, null, 0));
        Intent[] sent = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1);
        assertEquals(StubPendingActivity.class.getName(), sent[0].getComponent().getClassName());
        SystemLaunch.deliver(app, sent[0]);
        EchoActivity pending = (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
        assertEquals("Echo: pend (#2)", pending.shown().toString());

        Intent shortcut = new Intent().setClassName(app, StubShortcutHandleActivity.class.getName())
                .putExtra("_chaos_|_uri_", EchoActions.echoIntent(activity, "pin").toUri(0));
        SystemLaunch.deliver(app, shortcut);
        EchoActivity pinned = (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
        assertEquals("Echo: pin (#3)", pinned.shown().toString());

        // a chooser the plugin starts opens the host's ChooserActivity, which hands the one choice on
        Intent target = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLUGIN).putExtra("text", "chosen");
        ActivityManager.getService().startActivity(null, PLUGIN, Intent.createChooser(target, "Echo"), null, null, null, -1, 0, null, null);
        Intent chooser = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        assertEquals(ChooserActivity.class.getName(), chooser.getComponent().getClassName());
        SystemLaunch.deliver(app, chooser);
        EchoActivity chosen = (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
        assertEquals("Echo: chosen (#4)", chosen.shown().toString());

        // a pending service of the plugin is made a StubPendingService, which starts the plugin's service in the slot's stub service
        ActivityManager.getService().getIntentSenderWithFeature(ActivityManager.INTENT_SENDER_SERVICE, PLUGIN, null, null, null, 5,
                new Intent[]{new Intent(activity, EchoService.class).putExtra("text", "ps")}, null, PendingIntent.FLAG_IMMUTABLE, null, 0);
        Intent pendingService = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        DeviceActivityManager.service(pendingService.getComponent()).onStartCommand(pendingService, 0, 1);
        Intent stubService = shadowOf(app).getNextStartedService();
        DeviceActivityManager.service(stubService.getComponent()).onStartCommand(stubService, 0, 1);
        assertEquals("start:ps#1", Echo.LOG.get(Echo.LOG.size() - 1));
    }

    /** The plugin's start of another app's sign-in goes to StubBridgePrepareActivity, whose dialog lists the clones serving that app; the chosen one gets the intent. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void signInOfAnotherAppIsBridgedToTheChosenClone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManagerApp.install(app);
        BridgeApps.install(app);
        pluginStarted(app);
        Intent signIn = new Intent().setComponent(BridgeApps.AUTH).putExtra("text", "auth");
        ActivityManager.getService().startActivity(null, PLUGIN, signIn, null, null, null, -1, 0, null, null);
        Intent bridge = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        assertEquals(StubBridgePrepareActivity.class.getName(), bridge.getComponent().getClassName());
        SystemLaunch.deliver(app, bridge);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.ll_main);
        ArrayList<View> clones = new ArrayList<>();
        dialog.findViewsWithText(clones, BridgeApps.CLONE_LABEL, View.FIND_VIEWS_WITH_TEXT);
        ((View) clones.get(0).getParent()).performClick();
        Intent chosen = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(BridgeApps.CLONE_PKG, StubBridgeActivity.class.getName()), chosen.getComponent());
        Intent handed = chosen.getBundleExtra(ChaosIntentKeys.EXTRA_BRIDGE).getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT);
        assertEquals("auth", handed.getStringExtra("text"));

        // the other way round: a clone bridges a start of this app's plugin to this app's StubBridgeActivity, which starts it
        Bundle toPlugin = chosen.getBundleExtra(ChaosIntentKeys.EXTRA_BRIDGE);
        toPlugin.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT, new Intent().setClassName(PLUGIN, PLUGIN + ".EchoActivity").putExtra("text", "bridged"));
        SystemLaunch.deliver(app, new Intent().setClassName(app, StubBridgeActivity.class.getName()).putExtra(ChaosIntentKeys.EXTRA_BRIDGE, toPlugin));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PLUGIN + ".EchoActivity", started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_START_ACTIVITY, 0));
    }

    /** A plugin activity with a dialog theme runs in its slot's dialog stub. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void dialogThemedActivityRunsInTheDialogStub() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginStarted(app);
        ActivityManagerProxy.getInstance().startActivityByIntent(new Intent().setClassName(PLUGIN, PLUGIN + ".EchoDialogActivity").putExtra("text", "dlg"));
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(StubManifest.STUB_DIALOG + "$C0", stub.getComponent().getClassName());
        assertEquals("Echo: dlg (#2)", ((EchoActivity) SystemLaunch.deliver(app, stub)).shown().toString());
    }

    /** The plugin's window is added through the window session hook, under the host package. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Windows.class})
    public void windowOfThePluginIsAddedUnderTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        WindowManager.LayoutParams added = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewRootImpl(), "mWindowAttributes");
        assertEquals(app.getPackageName(), added.packageName);
    }

    /** In the host's main process, a clone's bridged start of this app's plugin goes through the engine to a stub. */
    @Test
    @Config(shadows = {HookFrameworkTest.MainProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Starts.class})
    public void bridgedStartInTheMainProcessGoesThroughTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginInstalled(app);
        Bundle bridge = new Bundle();
        bridge.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT, new Intent().setClassName(PLUGIN, PLUGIN + ".EchoActivity").putExtra("text", "bridged"));
        SystemLaunch.deliver(app, new Intent().setClassName(app, StubBridgeActivity.class.getName()).putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridge));
        Intent stub = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        assertEquals(StubManifest.STUB_ACTIVITY + "$C0", stub.getComponent().getClassName());
        assertEquals("bridged", new IntentInfoParcel(stub).intent.getStringExtra("text"));
    }

    /** ChooserActivity started with no target intent finishes. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void chooserWithoutTargetFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(SystemLaunch.deliver(app, new Intent().setClassName(app, ChooserActivity.class.getName())).isFinishing());
    }

    /** The plugin's active notifications carry its own tag, not the stub tag they are shown under. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Notifications.class})
    public void activeNotificationOfThePluginKeepsItsTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        EchoActions.postNotification(activity, "pin", 3, "note");
        assertEquals("pin", activity.getSystemService(NotificationManager.class).getActiveNotifications()[0].getTag());
    }

    /** A plugin process named ":name" in its manifest is found again once started: a second start does not take another slot. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void processWithAColonNameStartsOnce() throws Exception {
        pluginInstalled(RuntimeEnvironment.getApplication());
        int slot = VActivityManagerService.get().initProcess(PLUGIN, ":remote");
        assertTrue(slot >= 0);
        assertEquals(slot, VActivityManagerService.get().initProcess(PLUGIN, ":remote"));
        VActivityManagerService.get().killAllApps();
    }

    /** The host tells a plugin activity's own theme for its token (the one its close animations come from). */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void themeIdOfAPluginActivityIsItsTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginStarted(app);
        EchoActivity dialog = launch(app, PLUGIN + ".EchoDialogActivity", "dlg");
        assertEquals(android.R.style.Theme_Dialog, VActivityManagerService.get().getActivityThemeId(dialog.getActivityToken()));
    }

    /** The plugin installed in this process. */
    static void pluginInstalled(Application app) throws Exception {
        DaemonBinding.install(app);
        PluginInstall.install(app);
        assertTrue(ChaosCore.getInstance().installPlugin2(PLUGIN).success);
    }

    /** The plugin installed in this slot process, its launcher activity started with "hello". */
    static EchoActivity pluginStarted(Application app) throws Exception {
        pluginInstalled(app);
        return launch(app, PLUGIN + ".EchoActivity", "hello");
    }

    /** Starts a plugin activity as the plugin does; the system then launches the stub. */
    static EchoActivity launch(Application app, String activity, String text) throws Exception {
        ActivityManagerProxy.getInstance().startActivityByIntent(new Intent(Intent.ACTION_MAIN)
                .setClassName(PLUGIN, activity).putExtra("text", text));
        return (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
    }

    /** A new bridge request delivered to the running StubBridgeActivity starts its own target, not the previous one. */
    @Test
    @Config(shadows = {HookFrameworkTest.MainProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class,
            DeviceActivityManager.Starts.class})
    public void newBridgeRequestStartsItsOwnTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginInstalled(app);
        Activity bridge = SystemLaunch.deliver(app, new Intent().setClassName(app, StubBridgeActivity.class.getName())
                .putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridgeTo("first", 1)));
        new Instrumentation().callActivityOnNewIntent(bridge, new Intent().setClassName(app, StubBridgeActivity.class.getName())
                .putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridgeTo("second", 1)));
        Intent stub = DeviceActivityManager.INTENTS.get(DeviceActivityManager.INTENTS.size() - 1)[0];
        assertEquals("second", new IntentInfoParcel(stub).intent.getStringExtra("text"));
    }

    /** StubBridgePrepareActivity finishes when the app a bridge asks for is not installed. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void bridgeToAnAbsentAppFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bridge = bridgeTo("absent", 1);
        bridge.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_COMPONENT_NAME, new ComponentName("com.absent.app", "com.absent.app.Auth"));
        assertTrue(SystemLaunch.deliver(app, new Intent().setClassName(app, StubBridgePrepareActivity.class.getName())
                .putExtra(ChaosIntentKeys.EXTRA_BRIDGE, bridge)).isFinishing());
    }

    /** A bridge bundle for the plugin's EchoActivity with this text and request code. */
    static Bundle bridgeTo(String text, int requestCode) {
        Bundle bridge = new Bundle();
        bridge.putParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT, new Intent().setClassName(PLUGIN, PLUGIN + ".EchoActivity").putExtra("text", text));
        bridge.putInt(ChaosIntentKeys.EXTRA_BRIDGE_REQUEST_CODE, requestCode);
        return bridge;
    }

    /** The plugin's provider looked up through getContentProviderExternal (authority, then user id) answers, as through getContentProvider. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void externalProviderLookupReachesThePluginProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoActivity activity = pluginStarted(app);
        IActivityManager device = device((method, args) -> DeviceActivityManager.provider((String) args[0]));
        ContentProviderHolder holder = (ContentProviderHolder) amHook("getContentProviderExternal").invokeOriginal(device,
                IActivityManager.class.getMethod("getContentProviderExternal", String.class, int.class, IBinder.class, String.class),
                PLUGIN + ".echo", 0, new Binder(), "echo");
        Cursor c = holder.provider.query(activity.getAttributionSource(), Uri.parse("content://" + PLUGIN + ".echo/ask"), null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("provider:ask#1", c.getString(0));
        c.close();
    }

    /** The plugin's list of running processes keeps its own process, under the plugin's name and package. */
    @Test
    @Config(shadows = {HookFrameworkTest.SlotProcess.class, DeviceActivityManager.Native.class, DeviceActivityManager.Service.class})
    public void runningProcessesOfThePluginKeepItsOwn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pluginStarted(app);
        ActivityManager.RunningAppProcessInfo slot = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":p0",
                android.os.Process.myPid(), null);
        slot.uid = android.os.Process.myUid();
        IActivityManager device = device((method, args) -> new ArrayList<>(Collections.singletonList(slot)));
        @SuppressWarnings("unchecked")
        List<ActivityManager.RunningAppProcessInfo> listed = (List<ActivityManager.RunningAppProcessInfo>) amHook("getRunningAppProcesses")
                .invokeOriginal(device, IActivityManager.class.getMethod("getRunningAppProcesses"));
        assertEquals(1, listed.size());
        assertEquals(PLUGIN, listed.get(0).pkgList[0]);
    }

    /** A task description the plugin sets with its own label and icon shows the app's name. */
    @Test
    @Config(shadows = HookFrameworkTest.SlotProcess.class)
    public void taskDescriptionOfThePluginShowsTheAppName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> set = new ArrayList<>();
        ActivityClientHook hook = new ActivityClientHook((IInterface) Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(),
                new Class<?>[]{IActivityClientController.class}, (proxy, method, args) -> method.getName().equals("setTaskDescription") && set.add(args) ? null : null));
        hook.registerHookMethods();
        ((IActivityClientController) hook.getContainer().getProxy()).setTaskDescription(new Binder(),
                new ActivityManager.TaskDescription("Echo", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0));
        assertEquals(app.getString(R.string.app_name), ((ActivityManager.TaskDescription) set.get(0)[1]).getLabel());
    }

    interface Answer {
        Object answer(java.lang.reflect.Method method, Object[] args) throws Exception;
    }

    /** The device's activity manager giving the answer, for a hook of the engine's activity manager called directly. */
    static IActivityManager device(Answer answer) {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class},
                (proxy, method, args) -> answer.answer(method, args));
    }

    static MethodHook amHook(String name) {
        return ((ActivityManagerStub) HookFactory.getInstance().getHook(ActivityManagerStub.class)).getContainer().getHook(name);
    }
}

/*
 * Tests of the host services as other processes reach them: ChaosCore and PackageManagerProxy for
 * install and lookup, and IPluginManager and IActivityManager through ServiceProxy. remote() turns
 * each in-process binder into one whose calls cross as parcels. Each test starts with setUp, which
 * binds the app's DaemonService so ServiceProxy gets its answer and prepares the plugin package
 * through PluginInstall. Later tests check the notification service's records and the allocation
 * of plugin stub slots.
 */
package com.welrovex.chaos;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.util.SparseArray;

import com.welrovex.chaos.constants.ThirdpartAppUtil;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.IActivityManager;
import com.welrovex.chaos.host.IPluginManager;
import com.welrovex.chaos.host.am.VActivityManagerService;
import com.welrovex.chaos.host.notification.CNotificationStore;
import com.welrovex.chaos.host.notification.VNotificationManagerService;
import com.welrovex.chaos.parcel.InstallResult;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.parcel.StubNotification;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;
import com.welrovex.chaos.plugin.account.ServiceProxy;
import com.welrovex.dkplat.PrefsStore;
import com.welrovex.chaos.plugin.stub.StubManifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The host services reached the way the other processes reach them: ServiceProxy and the :hs provider. */
@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {
    /**
     * The package that PluginInstall sets up; "com.example.absent" stands for any package the
     * device lacks.
     */
    static final String PLUGIN = "com.sample.echoplugin";

    @Before
    public void setUp() {
        // Every test needs the daemon bind and the installed package before touching ChaosCore or
        // ServiceProxy.
        Application app = RuntimeEnvironment.getApplication();
        DaemonBinding.install(app);
        PluginInstall.install(app);
    }

    @Test
    public void installedPluginIsServedByThePackageManager() {
        InstallResult result = ChaosCore.getInstance().installPlugin2(PLUGIN);
        assertTrue(result.success);
        PluginInfo info = ChaosCore.getInstance().getPluginInfo2(PLUGIN);
        // The values come from the package that PluginInstall prepared: version code 1 and the apk
        // path it reports.
        assertEquals(1, info.versionCode);
        assertEquals(PluginInstall.apkPath(), info.getApkPath());

        PackageInfo pkg = PackageManagerProxy.getInstance().getPackageInfo2(PLUGIN, PackageManager.GET_SERVICES);
        // The fixture declares two services, and GET_SERVICES must return both.
        assertEquals(2, pkg.services.length);
        List<ResolveInfo> receivers = PackageManagerProxy.getInstance().queryIntentReceivers2(new Intent(PLUGIN + ".ECHO"), null, 0);
        assertEquals(PLUGIN + ".EchoReceiver", receivers.get(0).activityInfo.name);
        assertEquals(PLUGIN + ".EchoProvider", PackageManagerProxy.getInstance().resolveContentProvider2(PLUGIN + ".echo", 0).name);
        // An unknown authority resolves to null; after uninstall the plugin's own authority must
        // resolve to null too.
        assertNull(PackageManagerProxy.getInstance().resolveContentProvider2("other.authority", 0));

        assertTrue(ChaosCore.getInstance().uninstallPlugin(PLUGIN));
        assertNull(ChaosCore.getInstance().getPluginInfo2(PLUGIN));
        assertNull(PackageManagerProxy.getInstance().resolveContentProvider2(PLUGIN + ".echo", 0));
    }

    @Test
    public void packageTheDeviceDoesNotHaveIsNotInstalled() {
        InstallResult result = ChaosCore.getInstance().installPlugin2("com.example.absent");
        assertFalse(result.success);
        assertNull(ChaosCore.getInstance().getPluginInfo2("com.example.absent"));
    }

    /** What another process holds is the binder Proxy: a call and its parcels cross it whole. */
    static IBinder remote(final IBinder local) {
        // Because queryLocalInterface returns null, Stub.asInterface builds the generated Proxy.
        // Every call is then written to a Parcel and handed to the local binder's transact, as it
        // would be across processes.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void servicesAnswerThroughTheirProxies() throws Exception {
        // Install and lookup through the marshalled interface prove that InstallResult and
        // PluginInfo survive parcelling.
        IPluginManager manager = IPluginManager.Stub.asInterface(remote(ServiceProxy.getInterface(IPluginManager.class).asBinder()));
        assertTrue(manager.installPlugin(PLUGIN).success);
        assertFalse(manager.installPlugin("com.example.absent").success);
        PluginInfo info = manager.getPluginInfo(PLUGIN);
        assertEquals("1.0", info.versionName);
        assertEquals(PluginInstall.apkPath(), info.apkPath);

        IActivityManager am = ServiceProxy.getInterface(IActivityManager.class);
        // In the process that holds it, ServiceProxy hands out the service object itself, not a
        // proxy.
        assertSame(VActivityManagerService.get(), am);
        IActivityManager remoteAm = IActivityManager.Stub.asInterface(remote(am.asBinder()));
        Binder token = new Binder();
        // Package, token, intent, flags and type must all come back unchanged after two parcel
        // crossings, out in addRecord and back in the reply.
        remoteAm.addIntentSender(new IntentSenderData(PLUGIN, token, new Intent("open"), 0x08000000, 2));
        IntentSenderData kept = remoteAm.getIntentSender(token);
        assertEquals(PLUGIN, kept.packageName);
        assertEquals("open", kept.intent.getAction());
        assertEquals(0x08000000, kept.flags);
        assertEquals(2, kept.type);
    }

    @Test
    public void uninstalledPluginIsNoLongerReportedInstalled() {
        assertTrue(ChaosCore.getInstance().installPlugin2(PLUGIN).success);
        assertTrue(ChaosCore.getInstance().isPluginInstalled2(PLUGIN));
        assertTrue(ChaosCore.getInstance().uninstallPlugin(PLUGIN));
        assertFalse(ChaosCore.getInstance().isPluginInstalled2(PLUGIN));
    }

    /** Each start checks the helper apps again, for its own plugin. */
    @Test
    public void thirdpartCheckRunsOnEveryCall() {
        // The first call, for PLUGIN, runs the check. Setting the flag to 1 and calling for
        // another package must reset it to 0, showing that nothing from the first call stops the
        // second from running.
        ThirdpartAppUtil.checkThirdpartApps(PLUGIN);
        PrefsStore.putInt("IS_BRIDGE_DELETE_EXIST", 1);
        ThirdpartAppUtil.checkThirdpartApps("com.example.other");
        assertEquals(0, PrefsStore.getInt("IS_BRIDGE_DELETE_EXIST", 1));
    }

    /** Each notification's dismiss proxy stays its own: a later notification does not cancel an earlier one's. */
    @Test
    public void proxiesOfTwoNotificationsBothSend() throws Exception {
        VNotificationManagerService nm = VNotificationManagerService.get();
        // Two proxies with the same "_delete" action that differ only by id; send would throw
        // PendingIntent.CanceledException if the second had cancelled the first.
        PendingIntent first = nm.createPendingIntentProxy(PLUGIN, 1, null, "_delete", 1, null);
        nm.createPendingIntentProxy(PLUGIN, 2, null, "_delete", 1, null);
        first.send();
    }

    /** A foreground service's notification posted again is recorded once, and stopping the service drops it from the store. */
    @Test
    public void foregroundNotificationIsRecordedOnceAndGoesWithItsService() {
        VNotificationManagerService nm = VNotificationManagerService.get();
        ComponentName service = new ComponentName(PLUGIN, PLUGIN + ".EchoService");
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").build();
        // The same service and id posted twice must leave one record under the stub's id.
        StubNotification stub = nm.enqueueNotificationWithTag(PLUGIN, 1000, null, notification, service, new Binder());
        nm.enqueueNotificationWithTag(PLUGIN, 1000, null, notification, service, new Binder());
        SparseArray<List<?>> records = ReflectionHelpers.getField(nm, "mStubRecords");
        assertEquals(1, records.get(stub.id).size());

        Map<String, ?> store = ReflectionHelpers.getField(CNotificationStore.getInstance(), "notifications");
        // Store keys are package, stub id and tag joined by "|", and a null tag appears as "null".
        assertTrue(store.containsKey(PLUGIN + "|" + stub.id + "|null"));
        nm.stopServiceForegroundNotification(service, true);
        assertFalse(store.containsKey(PLUGIN + "|" + stub.id + "|null"));
    }

    /** With every stub slot taken, preparing one more plugin process starts nothing (no slot's stub answers), and a running one is still reused. */
    @Test
    public void preMakeApplicationWithNoFreeSlotAttachesNothing() {
        assertTrue(ChaosCore.getInstance().installPlugin2(PLUGIN).success);
        VActivityManagerService am = VActivityManagerService.get();
        // Each slot is filled from its own pid, 1000 plus the slot number, until no free stub is
        // left.
        for (int slot = 0; slot < StubManifest.STUB_COUNT; slot++) {
            ShadowProcess.setPid(1000 + slot);
            am.preMakeApplication(PLUGIN, PLUGIN);
        }
        assertEquals(0, am.getFreeStubCount());
        // With pid 2000 and no free slot, preparing attaches nothing, so the pid is not counted as
        // an app pid.
        ShadowProcess.setPid(2000);
        am.preMakeApplication(PLUGIN, PLUGIN);
        assertFalse(am.isAppPid(2000));
        // a start of the running process reuses it: nothing is killed for want of a slot
        assertEquals(StubManifest.STUB_COUNT - 1, am.initProcess(PLUGIN, PLUGIN));
        // Reusing the running process leaves the free count at zero; no process was killed to make
        // room.
        assertEquals(0, am.getFreeStubCount());
        // Kills every app that the loop started.
        am.killAllApps();
    }
}

/*
 * Checks the intents that the stub layer builds to carry a plugin's services, broadcasts, pending
 * activities and file uris through the system. Most are read back only after a trip through a
 * Parcel, so the checks see what a receiving process would see. Each test builds a stub with
 * StubIntents or IntentUtils and reads the plugin's original back with the stub side's reader:
 * CStub, BroadcastIntentData, the selector's extra or StubFileProvider. It then checks what tells
 * two stubs apart. Filters are checked after IntentActionPrefixes has rewritten them, in the form
 * a static receiver registers.
 */
package com.welrovex.chaos;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Parcel;

import com.sample.echoplugin.EchoProvider;
import com.welrovex.chaos.constants.IntentActionPrefixes;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.parcel.BroadcastIntentData;
import com.welrovex.chaos.plugin.stub.CStub;
import com.welrovex.chaos.plugin.stub.StubFileProvider;
import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaos.plugin.stub.StubPendingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The stub intents that carry plugin intents through the system, read back by the stubs. */
@RunWith(RobolectricTestRunner.class)
public class StubIntentsTest {
    /**
     * Package of the sample plugin. Every plugin component, action and uri below is named under
     * it.
     */
    static final String PLUGIN = "com.sample.echoplugin";

    /**
     * Round-trips an intent through a Parcel, so extras and nested intents must survive
     * writeToParcel and CREATOR to pass the assertions. The generic T lets callers assign the
     * result without a cast. The parcel is recycled in finally even when reading throws.
     */
    static <T> T viaParcel(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            @SuppressWarnings("unchecked") T t = (T) Intent.CREATOR.createFromParcel(p);
            return t;
        } finally {
            p.recycle();
        }
    }

    @Test
    public void stubServiceIntentCarriesThePluginServiceToStubService() {
        ServiceInfo info = new ServiceInfo();
        info.packageName = PLUGIN;
        info.name = PLUGIN + ".EchoService";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        Intent service = new Intent("echo").setClassName(PLUGIN, info.name);
        // The stub is read only after marshalling, so the plugin service's component and action
        // must be stored in it in parcelable form.
        Intent stub = viaParcel(StubIntents.createStubServiceIntent(3, service, info));
        // Stub slot 3 picks the stub service class by index, so building and reading must map the
        // same index to the same class name.
        assertEquals(StubManifest.getStubService(3), stub.getComponent().getClassName());
        CStub.StubInfo read = CStub.getStubInfoByServiceIntent(stub);
        assertEquals(new ComponentName(PLUGIN, info.name), read.componentName);
        assertEquals("echo", read.intent.getAction());
        Intent other = StubIntents.createStubServiceIntent(3, new Intent("other").setClassName(PLUGIN, info.name), info);
        // Two plugin intents for one service that differ only in action must give stubs of
        // different type. Type is one of the fields Intent.filterEquals compares, so the system
        // keeps the two apart.
        assertNotEquals(stub.getType(), other.getType());
    }

    @Test
    public void pluginBroadcastTravelsInsideTheStubBroadcast() {
        Intent implicit = new Intent(PLUGIN + ".ECHO").putExtra("n", 1);
        // An implicit plugin broadcast is wrapped into a stub broadcast addressed to the host
        // package.
        Intent stub = viaParcel(IntentUtils.toStubBroadcastIntent(implicit));
        assertEquals(ChaosCore.getInstance().getHostPackageName(), stub.getPackage());
        // fromIntent unwraps the original from the stub, and both its action and its extra must
        // come through the parcel unchanged.
        BroadcastIntentData data = BroadcastIntentData.fromIntent(stub);
        assertEquals(PLUGIN + ".ECHO", data.intent.getAction());
        assertEquals(1, data.intent.getIntExtra("n", 0));
        // the plugin's manifest filter, as StubStaticReceiver registers it
        IntentFilter filter = new IntentFilter(PLUGIN + ".ECHO");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Prefixing rewrites the plugin's own actions but leaves system actions such as SCREEN_ON
        // alone. The filter then matches the stub broadcast and the real system broadcast, but no
        // longer the bare plugin action.
        IntentActionPrefixes.addPrefixToFilterActions(filter);
        assertTrue(filter.hasAction(stub.getAction()));
        assertTrue(filter.hasAction(Intent.ACTION_SCREEN_ON));
        assertFalse(filter.hasAction(PLUGIN + ".ECHO"));

        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = PLUGIN;
        receiver.name = PLUGIN + ".EchoReceiver";
        // An explicit broadcast to a plugin receiver gets the action that getReceiverAction
        // derives from that receiver's ActivityInfo.
        Intent explicit = IntentUtils.toStubBroadcastIntent(new Intent().setClassName(PLUGIN, receiver.name));
        assertEquals(IntentUtils.getReceiverAction(receiver), explicit.getAction());

        Intent system = new Intent(Intent.ACTION_SCREEN_ON);
        // A system broadcast comes back as the very same object, unwrapped. A plain intent that
        // carries nothing wrapped gives null from fromIntent.
        assertSame(system, IntentUtils.toStubBroadcastIntent(system));
        assertNull(BroadcastIntentData.fromIntent(new Intent("plain")));
    }

    @Test
    public void pendingIntentWrapperStartsThePendingStubWithThePluginIntent() {
        Intent target = new Intent("open").setClassName(PLUGIN, PLUGIN + ".EchoActivity");
        // A pending intent for a plugin activity is wrapped so that it starts StubPendingActivity,
        // and the plugin intent rides in the selector's extra.
        Intent wrapper = viaParcel(IntentUtils.wrapIntentSenderIntent(ActivityManager.INTENT_SENDER_ACTIVITY, PLUGIN, target, 1, null));
        assertEquals(StubPendingActivity.class.getName(), wrapper.getComponent().getClassName());
        Intent carried = wrapper.getSelector().getParcelableExtra(com.welrovex.chaos.constants.ChaosIntentKeys.EXTRA_INTENT);
        assertEquals("open", carried.getAction());
        Intent another = IntentUtils.wrapIntentSenderIntent(ActivityManager.INTENT_SENDER_ACTIVITY, PLUGIN, new Intent("close").setClassName(PLUGIN, PLUGIN + ".EchoActivity"), 1, null);
        // Wrappers of different plugin intents must not be filterEquals, since PendingIntent
        // matches on that and would hand back the first one.
        assertTrue(!wrapper.filterEquals(another));
        // For activity-result senders no wrapper is made and the call returns null.
        assertNull(IntentUtils.wrapIntentSenderIntent(ActivityManager.INTENT_SENDER_ACTIVITY_RESULT, PLUGIN, target, 1, null));
    }

    /** A plugin's receiver for the phone-state broadcast keeps the system's action. */
    @Test
    public void phoneStateFilterKeepsTheSystemAction() {
        IntentFilter filter = new IntentFilter(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        IntentActionPrefixes.addPrefixToFilterActions(filter);
        // ACTION_PHONE_STATE_CHANGED must survive prefixing unchanged, or the plugin's receiver
        // would not match the system's broadcast.
        assertTrue(filter.hasAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    /** A plugin uri handed out through StubFileProvider is read back as itself, and each call on it releases the provider it acquires. */
    @Test
    public void stubFileProviderReadsBackThePluginUriAndReleasesItsProvider() {
        Uri resource = Uri.parse("android.resource://" + PLUGIN + "/raw/echo");
        // redirectUri maps a plugin uri to a stub provider uri, and getRealAuthor maps it back.
        // The uri used here is an android.resource uri naming the plugin package.
        assertEquals(resource, StubFileProvider.getRealAuthor(StubIntents.redirectUri(resource)));

        // Registers the plugin's provider under the authority PLUGIN + ".echo", which the
        // redirected content uri below points to.
        Robolectric.setupContentProvider(EchoProvider.class, PLUGIN + ".echo");
        final int[] released = {0};
        // A resolver that hands out no provider and counts only unstable releases. The count
        // checked at the end comes from releaseUnstableProvider alone.
        final ContentResolver counting = new ContentResolver(RuntimeEnvironment.getApplication()) {
            @Override
            protected IContentProvider acquireProvider(Context c, String name) {
                return null;
            }

            @Override
            public boolean releaseProvider(IContentProvider icp) {
                return true;
            }

            @Override
            protected IContentProvider acquireUnstableProvider(Context c, String name) {
                return null;
            }

            @Override
            public boolean releaseUnstableProvider(IContentProvider icp) {
                released[0]++;
                return true;
            }

            @Override
            public void unstableProviderDied(IContentProvider icp) {
            }
        };
        StubFileProvider stub = new StubFileProvider();
        // The stub provider reaches its resolver through mContext. Setting that field routes its
        // calls to the counting resolver without attaching the provider.
        ReflectionHelpers.setField(stub, "mContext", new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ContentResolver getContentResolver() {
                return counting;
            }
        });
        Uri fake = StubIntents.redirectUri(Uri.parse("content://" + PLUGIN + ".echo/a"));
        stub.getType(fake);
        stub.getStreamTypes(fake, "*/*");
        // getType and getStreamTypes should each release once, for a count of 2. A call that
        // skipped its release would leave the count at 1.
        assertEquals(2, released[0]);
    }
}

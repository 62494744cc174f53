/*
 * Robolectric tests for the ref mirrors of hidden framework members. They check that a mirror
 * finds the current ActivityThread and its class, and that a mirrored Handler field can be read
 * and written on a live Handler and changes its dispatch. They also check that mirrors of members
 * and classes missing on the running API level stay null without failing to load. The second test
 * compares invoke, which returns null when the call throws, with invokeWithException, which
 * rethrows.
 */
package ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import ref.android.app.ActivityThread;
import ref.android.content.pm.PackageParserP;
import ref.android.security.IKeystoreService;

/**
 * A plain framework Application stands in for the manifest's application class, so none of the
 * app's start-up code runs before these checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RefMirrorTest {

    @Test
    public void bindsHiddenMembersAndLeavesAbsentOnesNull() {
        assertNotNull(ActivityThread.currentActivityThread.invoke());
        assertEquals(android.app.ActivityThread.class, ActivityThread.TYPE);

        // A RefField written on a real Handler changes what that Handler does.
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicInteger seen = new AtomicInteger();
        // Returning true marks the message as handled, so Handler.dispatchMessage stops after
        // mCallback and never calls handleMessage.
        Handler.Callback callback = msg -> {
            seen.set(msg.what);
            return true;
        };
        assertTrue(ref.android.os.Handler.mCallback.set(handler, callback));
        assertEquals(callback, ref.android.os.Handler.mCallback.get(handler));
        // dispatchMessage runs at once on this thread, so no looper idling is needed. The message
        // has no Runnable, so it goes through the mCallback that was set.
        handler.dispatchMessage(Message.obtain(handler, 42));
        assertEquals(42, seen.get());

        // Members and classes that API 35 lacks stay null, and loading their mirrors does not throw.
        assertNull(ActivityThread.H.LAUNCH_ACTIVITY);
        assertNotNull(ActivityThread.H.EXECUTE_TRANSACTION);
        assertNull(ActivityThread.ResultData.TYPE);
        assertNull(ActivityThread.ResultData.results);
        assertNull(IKeystoreService.Stub.asInterface);
    }

    @Test
    public void invokeWithExceptionLetsTheTargetsExceptionOut() throws Throwable {
        // A null argument makes the call throw NullPointerException; invoke gives null, while
        // invokeWithException lets the same exception reach the catch below.
        assertNull(PackageParserP.collectCertificates.invoke((Object) null, true));
        try {
            PackageParserP.collectCertificates.invokeWithException((Object) null, true);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}

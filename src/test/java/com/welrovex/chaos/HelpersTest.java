/*
 * Robolectric tests of the small helpers under the hooks and stubs: picking arguments by type,
 * replacing a plugin's package name with the host's, carrying a binder through a parceled Bundle,
 * deleting a file tree while counting its bytes, and completing an AmsTask. The tests share no
 * state except the temporary-folder rule, which gives each test a fresh directory.
 */
package com.welrovex.chaos;

import android.accounts.AccountManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.plugin.hooks.util.MethodArgs;
import com.welrovex.chaos.plugin.stub.AmsTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The small rules the hooks and stubs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The host package name that the MethodArgs helpers write in place of a string.
     */
    static final String HOST = "com.welrovex.chaosapp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void argumentsArePickedByTypeAndPackage() {
        // Trace: Integer is first at index 1; a String search starting at index 3 skips "a" and
        // the package and finds "b" at 4; no Bundle gives -1 and null.
        Object[] args = {"a", 1, "com.sample.echoplugin", 2L, "b"};
        assertEquals(1, ArgUtils.indexOfType(args, Integer.class));
        assertEquals(4, ArgUtils.indexOfType(args, String.class, 3));
        assertEquals(-1, ArgUtils.indexOfType(args, Bundle.class));
        assertEquals(Long.valueOf(2L), ArgUtils.getFirst(args, Long.class));
        assertNull(ArgUtils.getFirst(args, Bundle.class));

        // Each helper gets its own clone, so the expected arrays differ from the original only at
        // the index that helper replaced: 0 for the first string, 2 for the string that matches
        // the plugin package, 4 for the last string.
        Object[] first = args.clone();
        MethodArgs.takeFirstString(first);
        assertArrayEquals(new Object[]{HOST, 1, "com.sample.echoplugin", 2L, "b"}, first);
        Object[] matching = args.clone();
        MethodArgs.takeFirstMatchingString(matching);
        assertArrayEquals(new Object[]{"a", 1, HOST, 2L, "b"}, matching);
        Object[] last = args.clone();
        MethodArgs.takeLastString(last);
        assertArrayEquals(new Object[]{"a", 1, "com.sample.echoplugin", 2L, HOST}, last);
    }

    @Test
    public void binderTravelsInABundle() {
        Binder binder = new Binder();
        Bundle bundle = new Bundle();
        BundleBinders.putBinder(bundle, "b", binder);
        // The Bundle is written and read back through a real Parcel, and the same in-process
        // Binder instance must come back; a null bundle yields null.
        Parcel p = Parcel.obtain();
        bundle.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle read = p.readBundle();
        p.recycle();
        assertSame(binder, BundleBinders.getBinder(read, "b"));
        assertNull(BundleBinders.getBinder(null, "b"));
    }

    @Test
    public void deletePathRemovesTheTreeAndCountsItsBytes() throws Exception {
        File root = tmp.newFolder("root");
        File sub = new File(root, "sub");
        sub.mkdirs();
        // 10 bytes plus 5 bytes in the nested folder gives the expected 15, and deleting a path
        // that is gone counts 0.
        Files.write(new File(root, "a").toPath(), new byte[10]);
        Files.write(new File(sub, "b").toPath(), new byte[5]);
        assertEquals(15, FileUtils.deletePath(root.getPath()));
        assertFalse(root.exists());
        assertEquals(0, FileUtils.deletePath(root.getPath()));
    }

    /** A request that an AmsTask sends with its response completes the future its caller waits on. */
    @Test
    public void amsTaskCompletesWithItsResponse() throws Exception {
        Bundle answer = new Bundle();
        answer.putString(AccountManager.KEY_AUTHTOKEN, "token");
        // The getResult overrides return null, so the value checked below can only come through
        // the future that mResponse.onResult completes.
        AmsTask task = new AmsTask() {
            @Override
            public void doWork() throws RemoteException {
                mResponse.onResult(answer);
            }

            @Override
            public Bundle getResult() {
                return null;
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) {
                return null;
            }
        };
        task.doWork();
        assertEquals("token", task.get(1, TimeUnit.SECONDS).getString(AccountManager.KEY_AUTHTOKEN));
    }
}

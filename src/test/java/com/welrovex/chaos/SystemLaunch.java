/*
 * Plays the system's part once a test has asked to start an activity. It builds a launch item and
 * a resume item under a fresh token and posts them as one EXECUTE_TRANSACTION message to the
 * ActivityThread that ChaosRuntime holds. It then runs the main looper and returns the activity
 * the thread now holds under that token. Each call uses its own token, so the method can be called
 * several times in one test.
 */
package com.welrovex.chaos;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.app.servertransaction.ResumeActivityItem;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.window.ActivityWindowInfo;

import com.welrovex.chaos.core.ChaosRuntime;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** What the system does with a started activity in this process: a launch and resume transaction through ActivityThread.mH. */
public class SystemLaunch {
    public static Activity deliver(Application app, Intent started) throws Exception {
        IBinder token = new Binder();
        // The activity info is looked up from the intent's component, so the package manager must
        // know that component, or the lookup throws.
        LaunchActivityItem item = LaunchActivityItem.obtain(token, started, 0, app.getPackageManager().getActivityInfo(started.getComponent(), 0),
                new Configuration(), new Configuration(), 0, null, null, 0, null, null, null, null, null,
                true, null, new Binder(), null, new Binder(), false, null, new Binder(), new ActivityWindowInfo());
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);
        // Resume follows launch within the same transaction, so the returned activity has been
        // resumed.
        transaction.addTransactionItem(ResumeActivityItem.obtain(token, true, false));
        // the process configuration and profiler that binding a process sets up
        ReflectionHelpers.setField(ChaosRuntime.activityThread, "mProfiler", ReflectionHelpers.callConstructor(Class.forName("android.app.ActivityThread$Profiler")));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ChaosRuntime.activityThread, "mConfigurationController"),
                "setConfiguration", ReflectionHelpers.ClassParameter.from(Configuration.class, app.getResources().getConfiguration()));
        // The transaction is posted to mH instead of calling the handler method directly, so the
        // thread executes it the way it does on a device. idle() then drains the main looper so
        // the launch has run before getActivity is asked.
        Handler h = ref.android.app.ActivityThread.mH.get(ChaosRuntime.activityThread);
        h.sendMessage(Message.obtain(h, ref.android.app.ActivityThread.H.EXECUTE_TRANSACTION.get(), transaction));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ActivityThread) ChaosRuntime.activityThread).getActivity(token);
    }
}

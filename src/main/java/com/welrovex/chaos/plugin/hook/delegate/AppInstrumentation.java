package com.welrovex.chaos.plugin.hook.delegate;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.ActivityCompatFixer;
import com.welrovex.chaos.helper.utils.InstrumentationReplacer;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;

import ref.android.app.ActivityThread;
import ref.android.app.ContextImpl;

/**
 * Stands in ActivityThread for the process's own Instrumentation and hands every call on to it.
 * A plugin activity's context is made to speak for the host before onCreate, and the picture in
 * picture task of the plugin is followed through the activity lifecycle.
 */
public class AppInstrumentation extends Instrumentation {
    private static final AppInstrumentation sDefault = new AppInstrumentation();

    public Instrumentation origInstrumention;
    private int mPausedTaskId = -1;

    public static AppInstrumentation getDefault() {
        return sDefault;
    }

    public static String getOrientationStr(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "landscape";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "portrait";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                return "sensorLandscape";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                return "sensorPortrait";
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "unspecified";
            default:
                return String.valueOf(orientation);
        }
    }

    /**
     * Puts this instrumentation in ActivityThread unless it is there already. Without force,
     * another AppInstrumentation in place is left alone.
     */
    public void ensureInstrumentation(boolean force) {
        Instrumentation current = ActivityThread.mInstrumentation.get(ChaosRuntime.activityThread);
        if (current == this || current == null || (!force && current instanceof AppInstrumentation)) {
            return;
        }
        if (InstrumentationReplacer.replaceInstrumentation(current, this)) {
            return;
        }
        origInstrumention = current;
        ActivityThread.mInstrumentation.set(ChaosRuntime.activityThread, this);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return origInstrumention.newActivity(cl, className, intent);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return origInstrumention.newApplication(cl, className, context);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        origInstrumention.finish(resultCode, results);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        origInstrumention.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        ActivityCompatFixer.fixContext(ContextImpl.getImpl.invoke(activity));
        origInstrumention.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        origInstrumention.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        origInstrumention.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        origInstrumention.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        origInstrumention.callActivityOnDestroy(activity);
    }

    /**
     * With auto picture in picture on, the task of a paused activity may go into picture in
     * picture once it is stopped.
     */
    public void processOnPause(Activity activity) {
        mPausedTaskId = !activity.isFinishing() && ActivityManagerProxy.getInstance().isAutoPipEnabled() ? activity.getTaskId() : -1;
    }

    public void processGoPip(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.isFinishing() || activity.getTaskId() != mPausedTaskId) {
            return;
        }
        mPausedTaskId = -1;
        if (activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build())) {
            ActivityManagerProxy.getInstance().setPipTaskId2(activity.getTaskId());
        }
    }

    public void processPipActivityOnResume(Activity activity) {
        if (activity.getTaskId() == ActivityManagerProxy.getInstance().getPipTaskId2()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInPictureInPictureMode())) {
            ActivityManagerProxy.getInstance().setPipTaskId2(-1);
        }
    }

    public void processPipFinishActivity(Activity activity) {
        if (activity != null && activity.getTaskId() == ActivityManagerProxy.getInstance().getPipTaskId2()) {
            ActivityManagerProxy.getInstance().setPipTaskId2(-1);
        }
    }
}

/*
 * Tracks the plugin activities that run inside host stub activities, grouped into TaskRecords
 * keyed by the system's task id. startActivity picks a stub class for the plugin's process slot
 * and packs the plugin intent into it. It then starts the stub either for a result from the caller
 * activity or in a new task. Once the plugin process creates the activity, it reports it through
 * onActivityCreated, which files an ActivityRecord under its task. Every token-based query goes
 * through findActivityRecord, a linear scan of all tasks. onActivityResumed moves a record to the
 * top of its task, and onActivityDestroyed and processDied remove records, dropping a task once it
 * is empty.
 */
package com.welrovex.chaos.host.am;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.utils.ThemeAttributeCache;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.IntentInfoParcel;
import com.welrovex.chaos.plugin.stub.StubManifest;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin activities that run in the stub activities, by the system's task they run in. A
 * plugin activity is started as the stub activity of its process slot, which carries the plugin
 * intent; the plugin process reports it back once created.
 */
class ActivityStack {
    private final VActivityManagerService mService;
    private final SparseArray<TaskRecord> mTasks = new SparseArray<>();

    ActivityStack(VActivityManagerService service) {
        mService = service;
    }

    /**
     * Starts the stub for the plugin activity. From a caller activity of this process the stub is
     * started for its result; otherwise it gets a new task. Returns 0, or -1 when no process slot
     * can run it.
     */
    int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        // A negative slot id means no process slot can host this activity, so the caller gets -1
        // and nothing is started.
        int vpid = mService.getProcessVPid(info.packageName, info.processName, true);
        if (vpid < 0) {
            return -1;
        }
        // The caller's record only supplies the caller component stored with the plugin intent; a
        // null or unknown resultTo gives null here.
        ActivityRecord caller = findActivityRecord(resultTo);
        Intent stub = new Intent();
        // a dialog-themed activity runs in its slot's dialog stub, which is not opaque
        String stubName = ThemeAttributeCache.isDialogStyle(info.packageName, info.getThemeResource())
                ? StubManifest.getStubDialogName(vpid, info) : StubManifest.getFakeActivityName(vpid, info, 0);
        stub.setClassName(ChaosCore.getInstance().getHostPackageName(), stubName);
        // The plugin intent's flags are copied so its launch flags take effect on the stub that
        // the system actually starts.
        stub.setFlags(intent.getFlags());
        // The plugin intent, its ActivityInfo, the caller component and resultTo travel inside the
        // stub intent, so the plugin process can rebuild the real launch when the stub is created.
        new IntentInfoParcel(intent, info, caller != null ? caller.component : null, resultTo).saveToIntent(stub);
        Activity callerActivity = ChaosCore.getActivityByToken(resultTo);
        // A result can only be delivered through startActivityForResult on a live activity of this
        // process; without one, the request code is not used.
        if (callerActivity != null) {
            callerActivity.startActivityForResult(stub, requestCode, options);
        } else {
            Context context = ChaosCore.getInstance().getContext();
            // The platform requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context.
            stub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(stub, options);
        }
        return 0;
    }

    int startActivities(Intent[] intents, ActivityInfo[] infos, String[] resolvedTypes, IBinder token, Bundle options, int userId) {
        // Entries with a null info are skipped. The result is that of the last entry started, or
        // -1 if none was started, so a failure before a later success is not reported.
        int result = -1;
        for (int i = 0; i < intents.length; i++) {
            if (infos[i] != null) {
                result = startActivity(intents[i], infos[i], token, options, null, -1, userId);
            }
        }
        return result;
    }

    synchronized void onActivityCreated(ProcessRecord r, ComponentName component, ComponentName caller, IBinder token, Intent intent,
                                        String affinity, int taskId, int launchMode, int flags, IBinder resultTo, int theme) {
        // A task is created when the first activity is reported for a system task id. That
        // activity's affinity and intent become the task's.
        TaskRecord task = mTasks.get(taskId);
        if (task == null) {
            task = new TaskRecord(taskId, affinity, intent);
            mTasks.put(taskId, task);
        }
        ActivityRecord record = new ActivityRecord(task, component, caller, token, r, launchMode, flags, null, resultTo, r.userId);
        record.theme = theme;
        // Appending puts the new record at the top of its task, matching the order that
        // onActivityResumed keeps.
        task.activities.add(record);
    }

    /**
     * Holds both the stack's lock and each task's list lock while scanning every record of every
     * task. A null token returns null without scanning.
     */
    synchronized ActivityRecord findActivityRecord(IBinder token) {
        if (token == null) {
            return null;
        }
        for (int i = 0; i < mTasks.size(); i++) {
            synchronized (mTasks.valueAt(i).activities) {
                for (ActivityRecord r : mTasks.valueAt(i).activities) {
                    if (token.equals(r.token)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    ComponentName getActivityClassForToken(IBinder token) {
        ActivityRecord r = findActivityRecord(token);
        return r != null ? r.component : null;
    }

    /**
     * The activity waiting for this one's result, else the one that started it.
     */
    ComponentName getCallingActivity(IBinder token) {
        ActivityRecord r = findActivityRecord(token);
        if (r == null) {
            return null;
        }
        // A null r.resultTo finds no record, so the activity that started this one, realActivity,
        // is used instead.
        ActivityRecord resultTo = findActivityRecord(r.resultTo);
        return resultTo != null ? resultTo.component : r.realActivity;
    }

    String getCallingPackage(IBinder token) {
        ComponentName caller = getCallingActivity(token);
        return caller != null ? caller.getPackageName() : null;
    }

    String getPackageForToken(IBinder token) {
        ActivityRecord r = findActivityRecord(token);
        return r != null ? r.component.getPackageName() : null;
    }

    int getTaskForActivity(IBinder token) {
        ActivityRecord r = findActivityRecord(token);
        // Returns -1 for a token that belongs to no known activity.
        return r != null ? r.task.taskId : -1;
    }

    synchronized AppTaskInfo getTaskInfo(int taskId) {
        TaskRecord task = mTasks.get(taskId);
        return task != null ? task.toTaskInfo() : null;
    }

    synchronized ActivityRecord onActivityDestroyed(IBinder token) {
        // findActivityRecord is synchronized on the same object, and Java monitors are reentrant,
        // so calling it while holding the lock is allowed.
        ActivityRecord r = findActivityRecord(token);
        if (r != null) {
            r.finished = true;
            remove(r);
        }
        return r;
    }

    void onActivityFinish(IBinder token) {
        // The record is only marked finished and stays in its task until onActivityDestroyed
        // removes it.
        ActivityRecord r = findActivityRecord(token);
        if (r != null) {
            r.finished = true;
        }
    }

    /**
     * A resumed activity is the top of its task.
     */
    synchronized void onActivityResumed(IBinder token) {
        ActivityRecord r = findActivityRecord(token);
        if (r != null) {
            // Removing and re-adding moves the record to the end of the list. For example, task
            // [A, B, C] becomes [A, C, B] when B resumes.
            r.task.activities.remove(r);
            r.task.activities.add(r);
        }
    }

    synchronized void processDied(ProcessRecord process) {
        // Records are collected first and removed afterwards, because removing from a list while a
        // for-each loop iterates it throws ConcurrentModificationException.
        List<ActivityRecord> dead = new ArrayList<>();
        for (int i = 0; i < mTasks.size(); i++) {
            synchronized (mTasks.valueAt(i).activities) {
                for (ActivityRecord r : mTasks.valueAt(i).activities) {
                    if (r.process == process) {
                        dead.add(r);
                    }
                }
            }
        }
        for (ActivityRecord r : dead) {
            remove(r);
        }
    }

    /**
     * A task left with no activities is dropped from mTasks, so a later activity reported with the
     * same task id gets a fresh TaskRecord.
     */
    private void remove(ActivityRecord r) {
        r.task.activities.remove(r);
        if (r.task.activities.isEmpty()) {
            mTasks.remove(r.task.taskId);
        }
    }
}

/*
 * Tracks one hosted activity: its task, owning process, token, result target, launch mode, intent
 * flags and finished state. The class extends Binder, so a record can itself be passed where an
 * IBinder is expected. toString builds a debug line and, for the result target, asks
 * VActivityManagerService for the matching record to show its class name.
 */
package com.welrovex.chaos.host.am;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

class ActivityRecord extends Binder {

    /**
     * The constructor does not set theme, so it stays 0 until assigned elsewhere.
     */
    public int userId;
    /** The activity's own theme (ActivityInfo.theme), 0 when it has none. */
    public int theme;

    public ComponentName realActivity;
    public ComponentName component;
    public IBinder token;
    public IBinder resultTo;
    public TaskRecord task;

    public ProcessRecord process;

    /**
     * Only values 1 and 2 get names in launchModeToString; any other value prints as "0".
     */
    public int launchMode;

    public int flags;

    /**
     * TaskRecord.toTaskInfo skips records with this set when picking the top activity.
     */
    public boolean finished;

    public ActivityRecord(TaskRecord task, ComponentName component, ComponentName realActivity, IBinder token, ProcessRecord process, int launchMode, int flags, String sourceDir, IBinder resultTo, int userId) {
        this.task = task;
        this.component = component;
        this.realActivity = realActivity;
        this.token = token;
        this.process = process;
        this.launchMode = launchMode;
        this.flags = flags;
        this.resultTo = resultTo;
        this.userId = userId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("token=");
        sb.append(token);
        sb.append(",");
        sb.append("resultTo=");
        sb.append(resultToString(resultTo));
        sb.append(",");
        sb.append("launchmode=");
        sb.append(launchModeToString(launchMode));
        sb.append(",");
        sb.append("flag=");
        sb.append(flagsToString(flags));
        sb.append(",");
        sb.append("finish=");
        sb.append(finished);
        sb.append(",");
        sb.append("component=");
        sb.append(component);
        sb.append('}');
        // Yields text like
        // ActivityRecord{token=...,resultTo=null,launchmode=0,flag=0,finish=false,component=...}.
        return "ActivityRecord" + sb.toString();
    }

    /**
     * Prints the binder, then the class name of its record in brackets, or "[]" when the service
     * has no record for it; a null binder prints only "null".
     */
    private String resultToString(IBinder iBinder) {
        StringBuilder sb = new StringBuilder();
        sb.append(iBinder);
        if (iBinder != null) {
            ActivityRecord activityRecord = VActivityManagerService.get().findActivityRecord(iBinder);
            if (activityRecord != null) {
                sb.append("[");
                sb.append(activityRecord.component.getClassName());
                sb.append("]");
            } else {
                sb.append("[]");
            }
        }
        return sb.toString();
    }

    /**
     * Names four intent flags in a fixed order, joined by commas, after an eight-digit hex value,
     * e.g. NEW_TASK plus CLEAR_TOP gives
     * 0x14000000[FLAG_ACTIVITY_NEW_TASK,FLAG_ACTIVITY_CLEAR_TOP].
     */
    private String flagsToString(int flagWord) {
        if (flagWord == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("0x%08x", flags) + "[");

        // Tracks whether a name was already written so a comma goes only between names, never
        // before the first.
        boolean hasPrev = false;
        if ((flagWord & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            sb.append("FLAG_ACTIVITY_SINGLE_TOP");
            hasPrev = true;
        }

        if ((flagWord & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            if (hasPrev) {
                sb.append(",");
            }
            sb.append("FLAG_ACTIVITY_NEW_TASK");
            hasPrev = true;
        }

        if ((flagWord & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            if (hasPrev) {
                sb.append(",");
            }
            sb.append("FLAG_ACTIVITY_CLEAR_TOP");
            hasPrev = true;
        }

        if ((flagWord & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            if (hasPrev) {
                sb.append(",");
            }
            sb.append("FLAG_ACTIVITY_FORWARD_RESULT");
            hasPrev = true;
        }

        sb.append("]");
        return sb.toString();
    }

    private String launchModeToString(int launchMode) {
        String launchStr = "0";
        if (launchMode == 1) {
            launchStr = "LAUNCH_SINGLE_TASK";
        } else if (launchMode == 2) {
            launchStr = "LAUNCH_SINGLE_INSTANCE";
        }
        return launchStr;
    }
}

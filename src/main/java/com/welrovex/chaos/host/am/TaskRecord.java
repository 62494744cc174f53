/*
 * Holds one task's id, affinity, root intent and ordered list of activity records. toTaskInfo
 * turns it into an AppTaskInfo naming the root component and the newest unfinished activity.
 */
package com.welrovex.chaos.host.am;

import android.content.ComponentName;
import android.content.Intent;

import com.welrovex.chaos.parcel.AppTaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*package*/ class TaskRecord {
    public int taskId;
    public String affinity;
    public Intent rootIntent;
    /**
     * The synchronized wrapper makes single calls thread-safe, but the index walk in toTaskInfo is
     * not atomic as a whole.
     */
    public final List<ActivityRecord> activities = Collections.synchronizedList(new ArrayList<ActivityRecord>());

    TaskRecord(int _taskId, String _affinity, Intent _intent) {
        this.taskId = _taskId;
        this.affinity = _affinity;
        this.rootIntent = _intent;
    }

    AppTaskInfo toTaskInfo() {
        int count = activities.size();
        // An empty task has no top activity, so null is returned.
        if (count <= 0) {
            return null;
        }

        int index = count - 1;
        ComponentName topActivityComponent = null;
        // Scans from the end, so the newest unfinished record wins; for [A, B finished] the top is
        // A.
        while (index >= 0) {
            ActivityRecord r = activities.get(index);
            if (!r.finished) {
                topActivityComponent = r.component;
                break;
            }
            index--;
        }
        if (topActivityComponent == null) {
            return null;
        }
        // Reached only when an unfinished activity exists; if all are finished the method returned
        // null above.
        return new AppTaskInfo(taskId, rootIntent, rootIntent.getComponent(), topActivityComponent);
    }

    @Override
    public String toString() {
        return "TaskRecord{" +
                "taskId=" + taskId +
                ", affinity='" + affinity + '\'' +
                ", taskRoot=" + rootIntent +
                '}';
    }
}

/*
 * Cleans up leftover tasks rooted at a stub activity or stub dialog, and expands short process
 * names into full ones. finishStubTasks runs only for one plugin package and works in two passes:
 * first it gathers matching task ids from the recent-task list, then it finishes those that also
 * appear among this app's own AppTasks.
 */
package com.welrovex.chaos.helper.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.stub.StubManifest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskUtils {

    /**
     * 结束任务栏的stub残留界面
     */
    public static void finishStubTasks(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!"com.taobao.taobao".equals(ChaosRuntime.PLUGIN_PACKAGE)) {
            return;
        }
        // getAppTasks and finishAndRemoveTask exist only from API 21, so older devices do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager am = (ActivityManager)activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RecentTaskInfo> taskInfoList =
                    am.getRecentTasks(100, -321);
                int activityTaskId = activity.getTaskId();
                Set<Integer> finishedTaskIds = new HashSet<>();
                for (int index = 0; index < taskInfoList.size(); index++) {
                    ActivityManager.RecentTaskInfo task = taskInfoList.get(index);
                    int taskId = task.id;
                    // From Android Q the id is read from taskId rather than id. The second pass
                    // does the same, so both sets of ids agree.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        taskId = task.taskId;
                    }
                    // A task is a candidate only if it is not the caller's own task, getTaskInfo2
                    // returns null for it, and its base intent's class name contains one of the
                    // stub names.
                    if (activityTaskId != taskId && ActivityManagerProxy.getInstance().getTaskInfo2(taskId) == null) {
                        if (task.baseIntent != null) {
                            ComponentName componentName = task.baseIntent.getComponent();
                            if (componentName != null && componentName.getClassName() != null) {
                                if (componentName.getClassName().contains(StubManifest.STUB_ACTIVITY)
                                    || componentName.getClassName().contains(StubManifest.STUB_DIALOG)) {
                                    finishedTaskIds.add(taskId);
                                }
                            }
                        }
                    }
                }
                // Only tasks returned by getAppTasks can be finished here, so collected ids that
                // are not found there are left alone.
                if (finishedTaskIds.size() > 0) {
                    List<ActivityManager.AppTask> list = am.getAppTasks();
                    for (ActivityManager.AppTask task : list) {
                        ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                        int taskId = taskInfo.id;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            taskId = taskInfo.taskId;
                        }
                        if (finishedTaskIds.contains(taskId)) {
                            task.finishAndRemoveTask();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty or null name gives packageName, a name starting with a colon is appended to it, and
     * any other name is returned as is. For example, ":remote" with "com.example" gives
     * "com.example:remote".
     */
    public static String resolveProcessName(String processName, String packageName) {
        if (TextUtils.isEmpty(processName)) {
            return packageName;
        }
        if (processName.startsWith(":")) {
            StringBuilder sb = new StringBuilder(packageName);
            sb.append(processName);
            return sb.toString();
        }
        return processName;
    }

}

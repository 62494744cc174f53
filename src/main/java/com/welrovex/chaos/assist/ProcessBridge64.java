package com.welrovex.chaos.assist;

import android.app.ActivityManager;

import com.welrovex.chaos.plugin.stub.StubManifest;
import com.welrovex.chaos.process.AssistProviderCalls;

import java.util.List;

/**
 * From a 64-bit host, the tasks and processes that the 32-bit support app runs.
 */
public class ProcessBridge64 {

    public static List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
        return AssistProviderCalls.getRecentTasks(StubManifest.STUB_CP_ASSIST_32BIT, maxNum, flags);
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        return AssistProviderCalls.getRunningAppProcesses(StubManifest.STUB_CP_ASSIST_32BIT);
    }
}

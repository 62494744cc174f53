package com.welrovex.chaos.process;

import android.app.ActivityManager;
import android.os.Bundle;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.plugin.account.ProviderCall;

import java.util.List;

/**
 * Calls on the AssistProvider of the support app of the other bitness (an outside program), which
 * runs plugins of that bitness. When the support app cannot be reached the calls give -1 or null.
 */
public class AssistProviderCalls {
    static final String KEY_LIST = "chaos.list";

    public static int startProcess(String authority, String hostPackage, String packageName, String processName) {
        Bundle extras = new Bundle();
        extras.putString(ChaosIntentKeys.EXTRA_PKG_NAME, packageName);
        extras.putString(ChaosIntentKeys.EXTRA_PROCESS_NAME, processName);
        Bundle res = ProviderCall.callProviderSafe(authority, "startProcess", hostPackage, extras);
        return res != null ? res.getInt(ChaosIntentKeys.EXTRA_CPID, -1) : -1;
    }

    public static void notifyProcessDied(String authority, int uid, int pid) {
        Bundle extras = new Bundle();
        extras.putInt(ChaosIntentKeys.EXTRA_CUID, uid);
        extras.putInt(ChaosIntentKeys.EXTRA_PID, pid);
        ProviderCall.callProviderSafe(authority, "processDied", null, extras);
    }

    public static List<ActivityManager.RecentTaskInfo> getRecentTasks(String authority, int maxNum, int flags) {
        Bundle extras = new Bundle();
        extras.putInt("maxNum", maxNum);
        extras.putInt("flags", flags);
        return list(ProviderCall.callProviderSafe(authority, "getRecentTasks", null, extras));
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(String authority) {
        return list(ProviderCall.callProviderSafe(authority, "getRunningAppProcesses", null, null));
    }

    private static <T extends android.os.Parcelable> List<T> list(Bundle res) {
        if (res == null) {
            return null;
        }
        res.setClassLoader(AssistProviderCalls.class.getClassLoader());
        return res.getParcelableArrayList(KEY_LIST);
    }
}

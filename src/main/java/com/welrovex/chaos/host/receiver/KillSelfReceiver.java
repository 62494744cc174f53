package com.welrovex.chaos.host.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.welrovex.chaos.core.ChaosCore;

/**
 * Registered in every process of the app: the KILL_SELF broadcast ends them all, so that a new
 * version of the plugin is loaded fresh.
 */
public class KillSelfReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.welrovex.chaosapp.KILL_SELF";

    public static void register(Context context) {
        context.registerReceiver(new KillSelfReceiver(), new IntentFilter(ACTION));
    }

    public static void killSelf(Context context) {
        ChaosCore.getInstance().killSelf();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Process.killProcess(Process.myPid());
    }
}

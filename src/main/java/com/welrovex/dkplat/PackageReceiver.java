/*
 * Reacts to package install, replace and removal broadcasts, taking the package name from the
 * intent data with its package: prefix removed. An install of the monitored app fires each stored
 * link once through DeviceReporter. It then clears the stored app and links so the report is not
 * repeated. An install, replace or removal of the plugin package kills this process through
 * KillSelfReceiver.
 */
package com.welrovex.dkplat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.host.receiver.KillSelfReceiver;
import com.welrovex.chaosapp.application.BLYApplication;

import org.json.JSONArray;
import org.json.JSONException;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = intent.getDataString();
        // Example: data package:com.example.app becomes com.example.app; a missing data string
        // stays null and nothing else runs.
        if (packageName != null && packageName.startsWith("package:")) {
            packageName = packageName.substring("package:".length());
        }

        if (StringUtil.isNotEmpty(packageName)) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (StringUtil.isNotEmpty(BLYApplication.getApp().getMonitorApp()) &&
                        BLYApplication.getApp().getMonitorApp().equalsIgnoreCase(packageName)) {
                    JSONArray monitorLinks = BLYApplication.getApp().getMonitorLinks();
                    if (monitorLinks != null) {
                        for (int i = 0; i < monitorLinks.length(); i++) {
                            try {
                                DeviceReporter.getInstance().requestAsync(monitorLinks.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Cleared only when links existed, so a monitored app with no links stays
                        // set.
                        BLYApplication.getApp().setMonitorLinks(null);
                        BLYApplication.getApp().setMonitorApp(null);
                    }
                }

                if (ChaosRuntime.PLUGIN_PACKAGE.equals(packageName)) {
                    KillSelfReceiver.killSelf(context);
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (ChaosRuntime.PLUGIN_PACKAGE.equals(packageName)) {
                    KillSelfReceiver.killSelf(context);
                }
            }
        }
    }
}

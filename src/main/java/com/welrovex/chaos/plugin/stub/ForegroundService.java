/*
 * Service that moves itself to the foreground on each onStart with a bare, ongoing notification
 * under id 100. From Oreo on, that notification gets a channel id derived from the package name.
 * The channel is created on first use at high importance and placed in a group derived from the
 * package, and the group is created if absent with the app label as its name. Any throwable in
 * onStart is swallowed, so if a step fails the service just stays a normal started service.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.helper.compat.BuildCompat;

import java.util.List;

public class ForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns null if the package lookup or label fails, and the exception is dropped.
     */
    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(context.getPackageName(), 0)).toString();
        } catch (Exception e) {

        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String getNotificationChannelId(Context context) {
        if (context == null) {
            return null;
        }
        String id = context.getPackageName() + "_Host";
        String name = context.getPackageName() + "_HostChannel";

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(id);
        if (channel == null) {
            // The importance constant is read through the ref accessor, not the SDK field.
            channel = new NotificationChannel(id, name, ref.android.app.NotificationManager.IMPORTANCE_HIGH.get());
            String groupId = getNotificationGroupId(context);
            // The group id is null only for a null context, which was already excluded, so a new
            // channel always joins the group.
            if (!TextUtils.isEmpty(groupId)) {
                channel.setGroup(groupId);
            }
            nm.createNotificationChannel(channel);
        }
        return id;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static String getNotificationGroupId(Context context) {
        if (context == null) {
            return null;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String groupId = context.getPackageName() + "_HostGroup";
        NotificationChannelGroup group = null;
        // Scans the existing groups for a matching id and skips null entries. A match means the
        // group is reused rather than recreated.
        List<NotificationChannelGroup> channelGroups = nm.getNotificationChannelGroups();
        if (channelGroups != null) {
            for (NotificationChannelGroup bean : channelGroups) {
                if (bean != null && groupId.equals(bean.getId())) {
                    group = bean;
                    break;
                }
            }
        }

        if (group == null) {
            String appName = getAppName(context);
            group = new NotificationChannelGroup(groupId, appName);
            nm.createNotificationChannelGroup(group);
        }
        return groupId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            Notification notification = new Notification();
            // Together these flags keep the user from clearing the notification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            if (BuildCompat.isOreo()) {
                String channelId = getNotificationChannelId(this);
                if (!TextUtils.isEmpty(channelId)) {
                    // The plain Notification constructor has no channel argument, so the id is
                    // written into the field through the ref accessor.
                    ref.android.app.Notification.mChannelId.set(notification, channelId);
                }
            }
            // The id is non-zero, because startForeground rejects an id of 0.
            startForeground(100, notification);
        } catch (Throwable e) {
        }
    }
}

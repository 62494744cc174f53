// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.PersistableBundle;

/** What the plugin does with the framework: a job, a notification and a shortcut carrying text. */
public class EchoActions {
    public static JobInfo echoJob(Context context, int id, String text) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("text", text);
        return new JobInfo.Builder(id, new ComponentName(context, EchoJobService.class))
                .setExtras(extras).setOverrideDeadline(0).build();
    }

    public static int scheduleJob(Context context, int id, String text) {
        return context.getSystemService(JobScheduler.class).schedule(echoJob(context, id, text));
    }

    public static Intent echoIntent(Context context, String text) {
        return new Intent(context, EchoActivity.class).setAction(Intent.ACTION_MAIN).putExtra("text", text);
    }

    public static void postNotification(Context context, int id, String text) {
        postNotification(context, null, id, text);
    }

    public static void postNotification(Context context, String tag, int id, String text) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("echo", "Echo", NotificationManager.IMPORTANCE_DEFAULT));
        Notification n = new Notification.Builder(context, "echo")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Echo").setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id, echoIntent(context, text),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        nm.notify(tag, id, n);
    }

    public static boolean createShortcut(Context context, String text) {
        ShortcutInfo info = new ShortcutInfo.Builder(context, "echo-" + text)
                .setShortLabel(text).setIntent(echoIntent(context, text)).build();
        return context.getSystemService(ShortcutManager.class).setDynamicShortcuts(java.util.Collections.singletonList(info));
    }
}

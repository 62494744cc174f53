package com.welrovex.chaos.host.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

/**
 * Forwards taps and dismissals of proxied notifications to the store, then fires the original
 * PendingIntent.
 */
public class NotificationProxyReceiver extends BroadcastReceiver {

    /** After the package name: the manifest's signature permission that only this app holds. */
    private static final String PERMISSION_NOT_EXPORTED = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    public static PendingIntent buildProxyIntent(Context context, String packageName, int id,
                                                 String tag, String position, PendingIntent pendingIntent) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        // Only "_delete" gets its own action. Every other position, including "_all", travels as
        // the plain action and is told apart by the extra.
        if (TextUtils.equals(position, "_delete")) {
            intent.setAction("chaos_notification_proxy_delete");
        } else {
            intent.setAction("chaos_notification_proxy_action");
        }
        if (pendingIntent != null) {
            intent.putExtra("pendingintent", pendingIntent);
        }
        intent.putExtra("notification_id", id);
        if (tag != null) {
            intent.putExtra("notification_tag", tag);
        }
        intent.putExtra("notification_position", position);
        intent.putExtra("extra_packager_name", packageName);

        // PendingIntents with the same request code and action are treated as equal whatever
        // their extras. The request code is made from the notification and position, so
        // FLAG_CANCEL_CURRENT replaces only an earlier proxy of the same notification and position.
        int requestCode = (packageName + "_" + id + "_" + tag + position).hashCode();
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Immutable from M on, so the extras are fixed when the intent is built. Newer
            // platforms require a mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("chaos_notification_proxy_action");
        filter.addAction("chaos_notification_proxy_delete");
        if (Build.VERSION.SDK_INT >= 33) {
            // Not exported, so only this app can deliver the proxy actions. Without a flag, newer
            // platforms reject runtime receivers for non-system actions.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below 33 the flag does not exist: a signature permission of this app keeps other apps
            // from delivering them.
            context.registerReceiver(this, filter, context.getPackageName() + PERMISSION_NOT_EXPORTED, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent)
            return;

        String packageName = intent.getStringExtra("extra_packager_name");
        // Intents without the package extra did not come from buildProxyIntent and are ignored.
        if (null == packageName)
            return;

        PendingIntent pi = intent.getParcelableExtra("pendingintent");
        // A missing id falls back to 0.
        int id = intent.getIntExtra("notification_id", 0);
        String tag = intent.getStringExtra("notification_tag");
        String position = intent.getStringExtra("notification_position");

        if (TextUtils.equals(position, "_delete")) {
            VNotificationManagerService.get().cancelNotificationWithTag(packageName, id, tag);
        } else if (TextUtils.equals(position, "_all")) {
            // "_all" removes the entry only if the stored notification auto-cancels. Ongoing ones
            // survive the tap.
            VNotificationManagerService.get().cancelNotificationWithTagAutoCancel(packageName, id, tag);
        }

        // The original intent is sent after the bookkeeping, whatever the position. A cancelled
        // one is only logged.
        if (pi != null) {
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}

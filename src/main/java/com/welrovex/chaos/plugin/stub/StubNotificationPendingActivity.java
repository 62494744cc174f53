/*
 * Wraps a plugin notification's PendingIntent in one that opens this host activity, which does the
 * notification bookkeeping before firing the plugin's own PendingIntent. createProxy stores the
 * plugin package, notification id, tag, position and the original PendingIntent as extras.
 * onCreate reads them back and cancels the plugin notification in VNotificationManagerService when
 * the position is "_delete" or "_all". It then sends the wrapped intent, and every path ends in
 * finish.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaos.host.notification.VNotificationManagerService;

public class StubNotificationPendingActivity extends Activity
{
    /**
     * <pre>
     *     创建指向应用内代理Activity的PendingIntent，用于跳转到插件原本的PendingIntent
     * </pre>
     * @param context 应用内的上下文
     * @param pluginPkgName 插件名
     * @param id 消息id
     * @param tag 消息tag
     * @param position _all or _delete
     * @return 代理用的PendingIntent
     * @see #onCreate(Bundle)
     */
    public static PendingIntent createProxy(Context context, String pluginPkgName, int id, String tag, String position, PendingIntent intent) {
        Intent proxyIntent = new Intent().setComponent(new ComponentName(context.getPackageName(),
                StubNotificationPendingActivity.class.getName()));

        // PendingIntents that differ only in extras count as equal, so the action carries package,
        // id, tag and position to keep each notification and position apart under request code 0.
        proxyIntent.setAction(String.format("%s_%d_%s", pluginPkgName, id,
                StringUtils.concatObjects(tag, position)));

        if (null != intent) {
            proxyIntent.putExtra("pendingintent", intent);
        }

        proxyIntent.putExtra("notification_id", id);
        if (tag != null) {
            proxyIntent.putExtra("notification_tag", tag);
        }
        proxyIntent.putExtra("notification_position", position);
        proxyIntent.putExtra("extra_packager_name", pluginPkgName);

        // FLAG_CANCEL_CURRENT replaces an earlier proxy with the same action, so the newest extras
        // are the ones delivered.
        return PendingIntent.getActivity(context, 0, proxyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish(); return;
        }

        String pluginPkgName = intent.getStringExtra("extra_packager_name");

        // Without the plugin package nothing can be cancelled or forwarded, so the activity just
        // closes.
        if (pluginPkgName == null) {
            finish(); return;
        }

        PendingIntent pendingIntent = intent.getParcelableExtra("pendingintent");
        // A missing id reads as 0.
        int id = getIntent().getIntExtra("notification_id", 0);
        String tag = getIntent().getStringExtra("notification_tag");
        String position = getIntent().getStringExtra("notification_position");

        // Any position other than "_delete" or "_all" leaves the notification alone and only
        // forwards.
        if (TextUtils.equals(position, "_delete")) {
            VNotificationManagerService.get().cancelNotificationWithTag(pluginPkgName, id, tag);
        } else if (TextUtils.equals(position, "_all")) {
            VNotificationManagerService.get().cancelNotificationWithTagAutoCancel(pluginPkgName, id, tag);
        }

        if (pendingIntent == null) {
            finish();
            return;
        }

        // A failed send, for example when the wrapped intent was cancelled, is logged and the
        // activity still finishes.
        try {
            pendingIntent.send();
            finish();
        } catch (Exception ignore) {
            ignore.printStackTrace();
            finish();
        }
    }
}

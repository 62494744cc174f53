/*
 * Maps each notification a package posts, identified by package, id and tag, to a stub id and tag
 * that are used with the real NotificationManager, and mirrors posts into CNotificationStore. The
 * first post creates the mapping: untagged posts take the next counter id, while tagged posts keep
 * their id and get a tag built by convertTag. mStubRecords lists, per stub id, the service
 * components that posted under it. Such ids count as foreground, and cancelAllNotifications and
 * untagged cancels leave them alone until stopServiceForegroundNotification clears them. On Oreo
 * and up, checkSystemNotificationChannel returns copies with rewritten channel ids.
 */
package com.welrovex.chaos.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaos.host.INotificationManager;
import com.welrovex.chaos.parcel.OriNotification;
import com.welrovex.chaos.parcel.StubNotification;
import com.welrovex.chaos.plugin.stub.StubNotificationPendingActivity;
import com.welrovex.dkplat.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VNotificationManagerService extends INotificationManager.Stub {

    private static final String TAG = "Notification_MService";
    /**
     * Volatile so that the unlocked first check in get sees a fully constructed instance.
     */
    static volatile VNotificationManagerService inst = null;

    public static final String DEFAULT_CHANNEL_ID = "Chaos_Default_Channel";
    public static final String DEFAULT_CHANNEL_NAME = "Chaos分身默认通知";
    public static final String DEFAULT_CHANNEL_DESC = "Chaos分身的默认通知渠道，用于其内部分身应用Notification的渠道ID为空时，做为默认的渠道。";

    private NotificationProxyReceiver mProxyReceiver;
    /**
     * Key is the identity the posting package used; value is the identity used with the system
     * NotificationManager and the store. Guarded by locking on the map itself.
     */
    private Map<OriNotification, StubNotification> mNotifications = new HashMap<>();
    /**
     * Stub id to the components, with tokens, that posted under it. Any id present here is treated
     * as foreground.
     */
    private SparseArray<ArrayList<ComponentKey>> mStubRecords = new SparseArray<>();
    /**
     * Incremented before use and only under the mNotifications lock, so the first untagged stub id
     * is 1.
     */
    private int curStubNotificationId;
    private NotificationManager mNotificationManager;
    private CNotificationStore mStore;

    /**
     * Example: package "com.example.app", tag "chat", id 7 gives "com.example.app_chat_7", which
     * keeps equal tags from different packages apart on the shared system manager.
     */
    private static String convertTag(String pkg, String tag, int id) {
        return String.format("%s_%s_%d", pkg, tag, id);
    }

    /**
     * Runs at most once per stored preference: the default 1 means not done yet, and 0 is written
     * before any deletion, so a failure part way through is not retried. Every system channel
     * except DEFAULT_CHANNEL_ID is deleted, and an error on one channel does not stop the others.
     */
    private void fixOldNotification() {
        if (BuildCompat.isOreo()) {
            try {
                int MAGIC_VALUE = 1;
                if (MAGIC_VALUE == PrefsStore.getInt("CLEAR_OLD_NOTIFICATION", MAGIC_VALUE)) {
                    PrefsStore.putInt("CLEAR_OLD_NOTIFICATION", 0);

                    Context context = ChaosCore.getInstance().getContext();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    @SuppressWarnings("unchecked")
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    if (channels != null) {
                        for (NotificationChannel channel : channels) {
                            try {
                                String id = channel.getId();
                                if (!DEFAULT_CHANNEL_ID.equals(id)) {
                                    notificationManager.deleteNotificationChannel(id);
                                    Log.e(TAG, "清理之前旧的ChannelId " + id);
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs ChaosCore's context to be available, since the manager, and through fixOldNotification
     * the preferences, are read here.
     */
    public VNotificationManagerService() {
        this.mNotificationManager = (NotificationManager) ChaosCore.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        this.mStore = CNotificationStore.getInstance();
        fixOldNotification();
    }

    /**
     * Double-checked locking: the lock is taken only while inst is still null.
     */
    public static VNotificationManagerService get() {
        if (inst == null) {
            synchronized (VNotificationManagerService.class) {
                if (inst == null) {
                    inst = new VNotificationManagerService();
                }
            }
        }
        return inst;
    }

    @Override
    public void cancelAllNotifications(String packageName) {
        // Foreground ids are copied first so that the loop below holds only the mNotifications
        // lock.
        Set<Integer> foregroundIds = new HashSet<>();

        synchronized (this.mStubRecords) {
            for (int i = 0; i < this.mStubRecords.size(); i++) {
                foregroundIds.add(this.mStubRecords.keyAt(i));
            }
        }

        synchronized (this.mNotifications) {
            Iterator<Map.Entry<OriNotification, StubNotification>> iterator = this.mNotifications.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<OriNotification, StubNotification> entry = iterator.next();
                OriNotification ori = entry.getKey();
                StubNotification stub = entry.getValue();
                // Mappings of this package whose stub id is foreground are kept, so their
                // notifications stay visible.
                if (TextUtils.equals(packageName, ori.pkg) && !foregroundIds.contains(stub.id)) {
                    mNotificationManager.cancel(stub.tag, stub.id);
                    this.mStore.cancelNotification(packageName, stub.id, stub.tag);
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public StubNotification cancelNotificationWithTag(String pkg, int id, String tag) {
        OriNotification ori = new OriNotification(pkg, id, tag);
        StubNotification stub;

        synchronized (mNotifications) {
            stub = mNotifications.get(ori);
        }

        if (stub != null) {
            // The foreground check applies only to untagged posts, because only those share the
            // counter ids that mStubRecords is keyed by; the mapping is kept in that case.
            if (tag == null) {
                synchronized (this.mStubRecords) {
                    if (mStubRecords.indexOfKey(stub.id) >= 0) {
                        return null;
                    }
                }
            }

            synchronized (this.mNotifications) {
                this.mNotifications.remove(ori);
            }

            this.mStore.cancelNotification(pkg, stub.id, stub.tag);
        }

        return stub;
    }

    /**
     * Unlike cancelNotificationWithTag, the mapping is dropped only when the store actually
     * removed an auto-cancel entry. The stub is returned even when nothing was removed.
     */
    public StubNotification cancelNotificationWithTagAutoCancel(String pkg, int id, String tag) {
        OriNotification ori = new OriNotification(pkg, id, tag);
        StubNotification stub;

        synchronized (this.mNotifications) {
            stub = this.mNotifications.get(ori);
        }

        if (stub != null) {
            if (tag == null) {
                synchronized (this.mStubRecords) {
                    if (this.mStubRecords.indexOfKey(stub.id) >= 0) {
                        // For an untagged post under a foreground id, the system notification is
                        // cancelled by stub id, and the mapping and store entry are kept.
                        mNotificationManager.cancel(stub.id);
                        return null;
                    }
                }
            }

            if (this.mStore.cancelAutoCancelNotification(pkg, stub.id, stub.tag)) {
                synchronized (mNotifications) {
                    this.mNotifications.remove(ori);
                }
            }
        }

        return stub;
    }

    @Override
    public Notification checkSystemNotificationChannel(String packageName, Notification notify) {
        if (notify == null) {
            return null;
        }
        if (!BuildCompat.isOreo()) {
            return null;
        }
        Context context = ChaosCore.getInstance().getContext();
        String channelId = notify.getChannelId();

        if (!TextUtils.isEmpty(channelId)) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                String appName = ai.loadLabel(context.getPackageManager()).toString();

                String checkedChannelId;
                // Prefixes the channel id with the posting app's label and an underscore unless it
                // already has that prefix. With label "Mail", the id "Mail_inbox" is kept as is.
                if (!channelId.startsWith(appName + "_")) {
                    checkedChannelId = StringUtils.concatObjects(appName, "_", channelId);
                } else {
                    checkedChannelId = channelId;
                }
                // A builder recovered from the notification carries all its other fields into the
                // rebuilt copy.
                Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(context, notify);
                builder.setChannelId(checkedChannelId);
                return builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else {
            // This is the host application's target SDK, not that of the posting package.
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion < Build.VERSION_CODES.O) {
                return null;
            }

            // The default channel is reused if it exists; its settings are rewritten from this
            // notification on every call before it is submitted again.
            NotificationChannel defaultChannel = mNotificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
            if (defaultChannel == null) {
                defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            }
            defaultChannel.setDescription(DEFAULT_CHANNEL_DESC);

            // Lights are turned on by either FLAG_SHOW_LIGHTS or DEFAULT_LIGHTS, and a colour is
            // set only when ledARGB is non-zero.
            if ((notify.flags & Notification.FLAG_SHOW_LIGHTS) != 0 || (notify.defaults & Notification.DEFAULT_LIGHTS) != 0) {
                defaultChannel.enableLights(true);
                if (notify.ledARGB != 0) {
                    defaultChannel.setLightColor(notify.ledARGB);
                }
            } else {
                defaultChannel.enableLights(false);
            }
            if (notify.vibrate != null || (notify.defaults & Notification.DEFAULT_VIBRATE) != 0) {
                defaultChannel.enableVibration(true);
                if (notify.vibrate != null) {
                    defaultChannel.setVibrationPattern(notify.vibrate);
                }
            } else {
                defaultChannel.enableVibration(false);
            }

            // A notification with neither its own sound nor DEFAULT_SOUND lowers the channel to
            // low importance; otherwise the channel is high, and a given sound URI passes through
            // StubIntents.redirectUri.
            if (notify.sound == null && (notify.defaults & Notification.DEFAULT_SOUND) == 0) {
                defaultChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            } else {
                defaultChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                if (notify.sound != null) {
                    defaultChannel.setSound(StubIntents.redirectUri(notify.sound), notify.audioAttributes);
                }
            }

            mNotificationManager.createNotificationChannel(defaultChannel);
            Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(context, notify);
            builder.setChannelId(DEFAULT_CHANNEL_ID);
            return builder.build();
        }
    }

    @Override
    public PendingIntent createPendingIntentProxy(String packageName, final int id, String tag, String className,
                                                  final int requestCode, final PendingIntent pi) {
        // Request codes other than 1 and 4 are wrapped by StubNotificationPendingActivity; codes 1
        // and 4 go through the broadcast receiver below.
        if (requestCode != 1 && requestCode != 4) {
            return StubNotificationPendingActivity.createProxy(this.getContext(), packageName, id, tag, className, pi);
        }

        // The receiver is created and registered on first use and then reused.
        if (mProxyReceiver == null) {
            mProxyReceiver = new NotificationProxyReceiver();
            mProxyReceiver.register(getContext());
        }
        // className is passed as the position; NotificationProxyReceiver cancels through this
        // service when the position is "_delete" or "_all" and then sends the original intent.
        return NotificationProxyReceiver.buildProxyIntent(getContext(), packageName, id, tag, className, pi);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void createSystemNotificationChannel(NotificationChannel channel) {
        if (channel == null) {
            return;
        }
        this.mNotificationManager.createNotificationChannel(channel);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public StubNotification enqueueNotificationWithTag(String pkg, int id, String tag, Notification notification, ComponentName component, IBinder token) {
        OriNotification ori = new OriNotification(pkg, id, tag);
        StubNotification stub;

        synchronized (mNotifications) {
            stub = mNotifications.get(ori);
            if (stub == null) {
                if (tag == null) {
                    id = ++curStubNotificationId;
                } else {
                    tag = convertTag(pkg, tag, id);
                }
                stub = new StubNotification(id, tag);
                mNotifications.put(ori, stub);
            }
        }

        // A null notification only creates or returns the mapping; nothing is recorded or shown.
        if (notification != null) {
            synchronized (mStubRecords) {
                ArrayList<ComponentKey> keys = mStubRecords.get(stub.id);
                // A record list is created only when a component is given. Later posts for the
                // same stub id add their component only if it is not in the list yet.
                if (keys == null && component != null) {
                    keys = new ArrayList<>();
                    mStubRecords.put(stub.id, keys);
                }

                if (keys != null && component != null && !keys.contains(new ComponentKey(component, token))) {
                    keys.add(new ComponentKey(component, token));
                }
            }

            // 设置成永久存在的通知栏通知消息
            if (component != null) {
                // 设置为显示通知栏和点击后不自动取消的通知
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            }

            // Only posts that name a component are shown here, under the stub id with no tag.
            // Other posts are only added to the store.
            try {
                // 通知栏通知消息：直接转到系统的服务栈中
                if (component != null) {
                    // 去掉前台服务标志，保留为持续显示的通知
                    notification.flags &= ~Notification.FLAG_FOREGROUND_SERVICE;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;

                    mNotificationManager.notify(stub.id, notification);
                }

                // The store entry carries the stub id and tag, so later store cancels made with
                // stub values match it.
                this.mStore.addNotification(new CNotification(this.getContext(), pkg, stub.id, stub.tag, notification));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return stub;
    }

    public Context getContext() {
        return ChaosCore.getInstance().getContext();
    }

    @Override
    public OriNotification getOriNotification(int id, String stubTag, String packageName) {
        synchronized (mNotifications) {
            for (Map.Entry<OriNotification, StubNotification> entry : mNotifications.entrySet()) {
                StubNotification stub = entry.getValue();
                if (stub.id == id && TextUtils.equals(stub.tag, stubTag)) {
                    OriNotification ori = entry.getKey();
                    if (TextUtils.equals(ori.pkg, packageName)) {
                        return new OriNotification(ori.pkg, ori.id, ori.tag);
                    }
                }
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public NotificationChannel getSystemNotificationChannel(String channelId) {
        // An empty or null id returns null without querying the system.
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }
        return this.mNotificationManager.getNotificationChannel(channelId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean isSystemChannelGroupExist(String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            @SuppressWarnings("unchecked")
            List<NotificationChannelGroup> groupList = this.mNotificationManager.getNotificationChannelGroups();
            if (groupList != null) {
                for (NotificationChannelGroup group : groupList) {
                    if (TextUtils.equals(groupId, group.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void stopServiceForegroundNotification(ComponentName component, boolean remove) {
        synchronized (mStubRecords) {
            for (int i = 0; i < mStubRecords.size(); i++) {
                ArrayList<ComponentKey> list = mStubRecords.valueAt(i);
                for (ComponentKey ckey : list) {
                    if (ckey.component != null && ckey.component.equals(component)) {
                        int stubId = mStubRecords.keyAt(i);
                        synchronized (mNotifications) {
                            Iterator<Map.Entry<OriNotification, StubNotification>> iterator = mNotifications.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<OriNotification, StubNotification> item = iterator.next();
                                if (item.getValue().id == stubId) {
                                    OriNotification ori = item.getKey();
                                    if (ori != null && remove) {
                                        mNotificationManager.cancel(stubId);
                                        mStore.cancelNotification(component.getPackageName(), stubId, item.getValue().tag);
                                        mNotifications.remove(ori);
                                        mStubRecords.removeAt(i);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Rewrites a plugin's Notification so the host can post it, and forwards notification calls to the
 * INotificationManager resolved by ServiceProxy. prepareNotification is the entry point:
 * fixNotification swaps in the host's icon and wraps the content, delete and click PendingIntents
 * through createPendingIntent. It also redirects the sound and RemoteViews Uris, and for plugins
 * targeting below Lollipop it wraps RemoteViews in the host's stub layout. The same rewrite is
 * then applied to publicVersion, and MessagingStyle data Uris are redirected. The remote wrappers
 * catch failures, print them and return null, false or nothing, so callers must handle those
 * defaults.
 */
package com.welrovex.chaos.plugin.account;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.IconUtils;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaos.host.INotificationManager;
import com.welrovex.chaos.host.notification.LayoutIdCollector;
import com.welrovex.chaos.parcel.OriNotification;
import com.welrovex.chaos.parcel.StubNotification;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.hook.natives.NativeHook;
import com.welrovex.chaos.plugin.stub.StubFileProvider;
import com.welrovex.chaosapp.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ref.android.app.NotificationM;

/**
 * Notification管理代理类
 */
public class NotificationManagerProxy {
    /**
     * Created eagerly when the class initializes, so the constructor's LayoutIdCollector.create
     * call runs once at that point.
     */
    private final static NotificationManagerProxy instance = new NotificationManagerProxy();

    public static NotificationManagerProxy getInstance() {
        return instance;
    }

    public INotificationManager getNotificationManager() {
        return ServiceProxy.getInterface(INotificationManager.class);
    }

    /**
     * Packages for which isProxyNeeded returns false, so wrapRemoteViews leaves their views as
     * they are; the set is static and mutable, shared by every caller.
     */
    static Set<String> excludedPackages = new HashSet<>();

    static {
        excludedPackages.add("com.tencent.mobileqq");
    }

    private NotificationManagerProxy() {
        LayoutIdCollector.create();
    }

    /**
     * Returns false whenever BuildCompat.isFlyme() is true, whatever the package; otherwise it is
     * true for every package not in excludedPackages.
     */
    private static boolean isProxyNeeded(String packageName) {
        // check flyme
        if (BuildCompat.isFlyme()) {
            return false;
        }
        // for qq
         return !excludedPackages.contains(packageName);
    }


    /**
     * Recovers a Builder from the notification to reach its style; does nothing below Nougat or
     * when the style is not a MessagingStyle.
     */
    private static void fixMessagingStyle(Notification notification) {
        if (BuildCompat.isNougat()) {
            Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(ChaosCore.getInstance().getContext(), notification);
            Notification.Style style;
            // Builder.getStyle is public only from Pie, so older releases read the hidden mStyle
            // field through the ref wrapper.
            if (BuildCompat.isPie()) {
                style = builder.getStyle();
            } else {
                style = ref.android.app.Notification.Builder.mStyle.get(builder);
            }
            if (style instanceof Notification.MessagingStyle) {
                Notification.MessagingStyle messagingStyle = (Notification.MessagingStyle) style;
                List<Notification.MessagingStyle.Message> messageList = messagingStyle.getMessages();
                if (messageList != null && messageList.size() > 0) {
                    for (Notification.MessagingStyle.Message message : messageList) {
                        // Only messages carrying a data Uri change; setData keeps the original
                        // MIME type and puts the redirected Uri on the Message object itself.
                        if (message.getDataUri() != null) {
                            message.setData(message.getDataMimeType(),
                                    StubIntents.redirectUri(message.getDataUri()));
                        }
                    }
                }

                // getHistoricMessages exists only from Oreo, so on Nougat only the current
                // messages are redirected.
                if (BuildCompat.isOreo()) {
                    List<Notification.MessagingStyle.Message> historicMessages = messagingStyle.getHistoricMessages();
                    if (historicMessages != null && historicMessages.size() > 0) {
                        for (Notification.MessagingStyle.Message message : historicMessages) {
                            if (message.getDataUri() != null) {
                                message.setData(message.getDataMimeType(),
                                        StubIntents.redirectUri(message.getDataUri()));
                            }
                        }
                    }
                }

                builder.setStyle(style);
                builder.build();
            }
        }
    }

    /**
     * Changes the notification in place and returns the same object; packageName, id and tag are
     * passed on to name the wrapped PendingIntents.
     */
    public static Notification prepareNotification(String packageName,
                                                   int id,
                                                   String tag,
                                                   Notification notification, boolean redirectNumber) {

        fixNotification(packageName, id, tag, notification, redirectNumber);
        // publicVersion gets the same rewrite as the main notification, but only from Marshmallow;
        // a null publicVersion is left alone.
        if (BuildCompat.isMarshmallow()) {
            Notification publicNotification = notification.publicVersion;
            if (publicNotification != null) {
                fixNotification(packageName, id, tag, publicNotification, redirectNumber);
                notification.publicVersion = publicNotification;
            }
        }

        // 重定向 MessagingStyle 消息（包括历史消息）中的数据 Uri
        fixMessagingStyle(notification);
        return notification;
    }

    /**
     * Fix Notification
     */
    private static Notification fixNotification(String packageName,
                                                int id,
                                                String tag,
                                                Notification npt,
                                                boolean redirectNumber) {
        // From Marshmallow the small icon is an Icon object, so the host app's icon resource goes
        // into the legacy icon field, the hidden mSmallIcon field and EXTRA_SMALL_ICON; the Icon
        // is built against the host package, where that resource id was read.
        if (BuildCompat.isMarshmallow()) {
            int iconRes = ChaosCore.getInstance().getContext().getApplicationInfo().icon;// 适配小图标
            npt.icon = iconRes;
            final Icon smallIcon = Icon.createWithResource(ChaosCore.getInstance().getHostPackageName(), iconRes);
            NotificationM.mSmallIcon.set(npt, smallIcon);
            npt.extras.putParcelable(Notification.EXTRA_SMALL_ICON, smallIcon);
            // A large icon, when present, is replaced by the proxy icon IconUtils builds from it
            // and the host icon id; a null large icon stays null.
            Icon largeIcon = npt.getLargeIcon();
            if (largeIcon != null) {
                Icon proxyLargeIcon = IconUtils.createProxyIcon(packageName, largeIcon, iconRes);
                NotificationM.mLargeIcon.set(npt, proxyLargeIcon);
            }
        }
        // Below Nougat the isValid method is called reflectively, and when it reports false a
        // nonzero icon id is cleared to 0; any reflection failure is only printed.
        if (!BuildCompat.isNougat()) {
            try {
                boolean isValid = (boolean) npt.getClass().getDeclaredMethod("isValid").invoke(npt);
                if (npt.icon != 0 && !isValid) {
                    npt.icon = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Wrapping depends on the plugin's targetSdkVersion, not the device's; with no plugin
        // application this whole block is skipped.
        Application app = PluginImpl.get().getPluginApplication();
        if (app != null) {
            final int targetSdkVersion = app.getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                // 低于lollipop的通知需要包装
                if (npt.contentView != null) {
                    npt.contentView = wrapRemoteViews(npt.contentView, packageName);
                }
                if (npt.bigContentView != null) {
                    npt.bigContentView = wrapRemoteViews(npt.bigContentView, packageName);
                }
                // headsUpContentView exists only from Lollipop.
                if (BuildCompat.isLollipop()) {
                    if (npt.headsUpContentView != null) {
                        npt.headsUpContentView = wrapRemoteViews(npt.headsUpContentView, packageName);
                    }
                }
            }
        }

        // Reads the extraNotification field reflectively, reports its message count to
        // updateMessageCount and then sets it to 0; any failure, such as the field not existing,
        // is ignored and the rest of the rewrite continues.
        if (redirectNumber) {
            try {
                Field field = npt.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(npt);
                Method method = extraNotification.getClass().getDeclaredMethod("getMessageCount");
                int messageCount = (int) method.invoke(extraNotification);
                NotificationManagerProxy.getInstance().updateMessageCount(packageName, null, messageCount);
                Method method2 = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method2.invoke(extraNotification, 0);
            } catch (Exception e) {
            }
        }

        if (npt.sound != null) {
            npt.sound = StubIntents.redirectUri(npt.sound);
        }

        // contentIntent is wrapped only when set, but deleteIntent is always passed on: with a
        // null source wrapPendingIntent uses request code 1 and may still receive a proxy intent,
        // so a notification without a delete intent can gain one.
        if (npt.contentIntent != null) {
            npt.contentIntent = wrapPendingIntent(packageName, id, tag, "_all", npt.contentIntent);
        }
        npt.deleteIntent = wrapPendingIntent(packageName, id, tag, "_delete", npt.deleteIntent);
        // Each RemoteViews gets its own name prefix, so click intents from the content, big
        // content and heads-up views of one notification stay distinct.
        if (npt.contentView != null) {
            wrapRemoteViewIntents(packageName, id, tag, "_content_", npt.contentView);
        }
        if (npt.bigContentView != null) {
            wrapRemoteViewIntents(packageName, id, tag, "_bigcontent_", npt.bigContentView);
        }
        if (BuildCompat.isLollipop()) {
            if (npt.headsUpContentView != null) {
                wrapRemoteViewIntents(packageName, id, tag, "_headsup_", npt.headsUpContentView);
            }
        }
        // Copies the info text into the sub text only when no sub text is set, so an existing sub
        // text is never overwritten.
        if (npt.extras != null && npt.extras.getString(Notification.EXTRA_INFO_TEXT) != null
                && npt.extras.getString(Notification.EXTRA_SUB_TEXT) == null) {
            npt.extras.putString(Notification.EXTRA_SUB_TEXT, npt.extras.getString(Notification.EXTRA_INFO_TEXT));
        }
        return npt;
    }


    /**
     * Asks the service for a proxy PendingIntent keyed by package, id, tag and name, passing the
     * source's request code as ActivityManagerProxy reads it. For example, a null delete intent
     * gives originCode 1 and name "_delete"; if the service returns null, the source, here null,
     * is kept.
     */
    private static PendingIntent wrapPendingIntent(String packageName, int id, String tag, String name, PendingIntent src) {
        PendingIntent dst = null;
        int originCode = 1;
        if (src != null) {
            originCode = ActivityManagerProxy.getInstance().getPendingIntentCode(src);
        }
        dst = NotificationManagerProxy.getInstance().createPendingIntent(packageName, id, tag, name, originCode, src);
        if (dst == null) {
            dst = src;
        }
        return dst;
    }

    /**
     * Walks the private mActions list of the RemoteViews and rewrites click intents and Uri values
     * in place; a null action list leaves the views untouched.
     */
    private static void wrapRemoteViewIntents(String packageName,
                                              int id,
                                              String tag,
                                              String pathPrefix,
                                              RemoteViews remoteViews) {
        ArrayList<Object> actions = ref.android.widget.RemoteViews.mActions.get(remoteViews);
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                Object action = actions.get(i);
                // From Q a click is stored as a SetOnClickResponse holding a RemoteResponse, so
                // the PendingIntent is read from that response; earlier releases keep it directly
                // on SetOnClickPendingIntent.
                if (BuildCompat.isQ()) {
                    if (ref.android.widget.RemoteViews.SetOnClickResponse.TYPE.isInstance(action)) {
                        Object response = ref.android.widget.RemoteViews.SetOnClickResponse.mResponse.get(action);
                        PendingIntent oldIntent = ref.android.widget.RemoteViews.RemoteResponse.mPendingIntent.get(response);
                        // The name combines pathPrefix with the action index i, so every click
                        // action in one view gets a different name.
                        PendingIntent newIntent = wrapPendingIntent(packageName,
                                id, tag,
                                StringUtils.concatObjects(pathPrefix, i),
                                oldIntent);
                        // Writes back only when the service returned a different object; otherwise
                        // the action stays as it was.
                        if (newIntent != oldIntent) {
                            ref.android.widget.RemoteViews.RemoteResponse.mPendingIntent.set(response, newIntent);
                            ref.android.widget.RemoteViews.SetOnClickResponse.mResponse.set(action, response);
                        }
                    }
                } else {
                    if (ref.android.widget.RemoteViews.SetOnClickPendingIntent.TYPE.isInstance(action)) {
                        PendingIntent oldIntent = ref.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(action);
                        PendingIntent newIntent = wrapPendingIntent(packageName,
                                id, tag,
                                StringUtils.concatObjects(pathPrefix, i),
                                oldIntent);
                        if (newIntent != oldIntent) {
                            ref.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.set(action, newIntent);
                        }
                    }
                }
                // A ReflectionAction whose type field equals its URI constant holds a Uri
                // argument, and that value is redirected through StubIntents; actions missing
                // these fields, or with a null value, are skipped.
                if (ref.android.widget.RemoteViews.ReflectionAction.TYPE.isInstance(action)) {
                    ReflectUtils reflectUtils = ReflectUtils.on(action);
                    Integer type = (Integer) reflectUtils.get("type");
                    Integer uriType = (Integer) reflectUtils.get("URI");
                    Object value = reflectUtils.get("value");
                    if (type != null
                            && uriType != null) {
                        if (type == uriType
                                && value != null) {
                            reflectUtils.set("value", StubIntents.redirectUri((Uri) value));
                        }
                    }
                }
            }
        }
    }


    /**
     * Wraps a RemoteViews as a child of fl_notifcation_root inside the host's stub_notification
     * layout; in every other case the views are returned unchanged.
     */
    private static RemoteViews wrapRemoteViews(RemoteViews remoteView, String packageName) {
        int layoutId = remoteView.getLayoutId();
        // The top byte of a resource id is its package id, and only ids whose top byte is above 1
        // are wrapped, so framework layouts (package 1) are not.
        if ((layoutId >> 24) > 1) {
            // Skipped for packages isProxyNeeded rejects, for views already built for the host
            // package, and for the stub layout itself, which keeps a view from being wrapped
            // twice.
            if (isProxyNeeded(packageName)
                    && !ChaosCore.getInstance().getHostPackageName().equals(remoteView.getPackage())
                    && remoteView.getLayoutId() != R.layout.stub_notification) {
                RemoteViews proxyView = new RemoteViews(
                        ChaosCore.getInstance().getHostPackageName(),
                        R.layout.stub_notification);
                proxyView.addView(R.id.fl_notifcation_root, remoteView);
                return proxyView;
            }
        }
        return remoteView;
    }

    /**
     * Clears sound, vibration, LED and default effects in place. Stream type is set to
     * STREAM_DEFAULT, and from Lollipop the audio attributes are set to the default.
     */
    public static Notification stripNotificationEffects(Notification notification) {
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        if (BuildCompat.isLollipop()) {
            notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
        }

        notification.ledARGB = 0;
        notification.ledOffMS = 0;
        notification.ledOnMS = 0;
        notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;

        notification.sound = null;
        notification.vibrate = null;
        notification.defaults = 0;


        return notification;
    }

    private void refreshChannel(NotificationChannel channel) {
    }

    /**
     * see {@link INotificationManager#getSystemNotificationChannel(String channelId)}
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel getSystemNotificationChannel2(String channelId) {
        // Stays null when the remote call throws.
        NotificationChannel res = null;
        try {
            res = getNotificationManager().getSystemNotificationChannel(channelId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * see {@link INotificationManager#checkSystemNotificationChannel(String tag, Notification notification)}
     */
    public Notification checkSystemNotificationChannel2(String tag, Notification notification) {
        Notification res = null;
        try {
            // Returns null below Oreo without contacting the service; any exception, not only
            // RemoteException, is printed and also gives null.
            if (!BuildCompat.isOreo()) {
                return null;
            }
            res = getNotificationManager().checkSystemNotificationChannel(tag, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void updateMessageCount(String packageName, String tag, int number) {
    }

    /**
     * see {@link INotificationManager#createPendingIntentProxy(String, int, String, String, int, PendingIntent)}
     */
    public PendingIntent createPendingIntent(String packageName,
                                             int id,
                                             String tag,
                                             String scheme,
                                             int requestCode,
                                             PendingIntent originIntent) {
        // Stays null when the service call fails; wrapPendingIntent then keeps the original
        // intent.
        PendingIntent intent = null;
        try {
            intent = getNotificationManager().createPendingIntentProxy(packageName,
                    id,
                    tag,
                    scheme,
                    requestCode,
                    originIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * see {@link INotificationManager#isSystemChannelGroupExist(String)}
     */
    public boolean isSystemChannelGroupExist2(String groupId) {
        // False on failure, the same answer callers get for a group that does not exist.
        boolean res = false;
        try {
            res = getNotificationManager().isSystemChannelGroupExist(groupId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * see {@link INotificationManager#enqueueNotificationWithTag(String pkg, int id, String tag, Notification notification,
     * ComponentName pkgComponent, IBinder pushSession)}
     */
    public StubNotification enqueueNotification(String pkg, int id, String tag,
                                                Notification notification, ComponentName pkgComponent,
                                                IBinder pushSession) {
        StubNotification stubNotification = null;
        try {
            stubNotification = getNotificationManager().enqueueNotificationWithTag(pkg, id, tag,
                    notification, pkgComponent, pushSession);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return stubNotification;
    }

    /**
     * {@link INotificationManager#cancelAllNotifications(String)}
     */
    public void cancelAllNotifications2(String pkg) {
        try {
            getNotificationManager().cancelAllNotifications(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@link INotificationManager#getOriNotification(int id, String pkgName, String tag)}
     */
    public OriNotification getOriNotification2(int id, String pkgName, String tag) {
        OriNotification notification = null;
        try {
            notification = getNotificationManager().getOriNotification(id, pkgName, tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * {@link INotificationManager#cancelNotificationWithTag(String pkg, int id, String tag)}
     */
    public StubNotification cancelNotificationWithTag2(String pkg, int id, String tag) {
        StubNotification stubNotification = null;
        try {
            stubNotification = getNotificationManager().cancelNotificationWithTag(pkg, id, tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return stubNotification;
    }

    /**
     * {@link INotificationManager#stopServiceForegroundNotification(ComponentName, boolean)}
     */
    public void stopServiceForegroundNotification(ComponentName component, boolean removeNotification) {
        try {
            getNotificationManager().stopServiceForegroundNotification(component, removeNotification);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the system channel by id and, when it has a sound, swaps that Uri for one the host
     * can resolve; an empty id, a missing channel or no sound ends early.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void fixChannelSound(String channelId) {
        if (TextUtils.isEmpty(channelId)) return;
        NotificationChannel channel = getSystemNotificationChannel2(channelId);

        if (channel == null || channel.getSound() == null) return;
        Uri sound = channel.getSound();
        Uri fakeSound = null;
        String auth = sound.getAuthority();
        String scheme = sound.getScheme();
        // Content Uris with an authority get the fake authority from StubFileProvider, and file
        // Uris with a path get the path NativeHook redirects; any other scheme, such as
        // android.resource, leaves fakeSound null and the channel unchanged.
        if (auth != null && TextUtils.equals(sound.getScheme(),
                ContentResolver.SCHEME_CONTENT)) {
            fakeSound = StubFileProvider.getFakeAuthor(sound);//获取伪装的URI
        } else if (TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)
                && !TextUtils.isEmpty(sound.getPath())) {
            fakeSound = Uri.fromFile(
                    new File(NativeHook.getRedirectedPath(sound.getPath())));
        }
        // Only the Uri changes, and the channel's audio attributes are kept; refreshChannel is
        // then handed the updated channel.
        if (fakeSound != null) {
            channel.setSound(fakeSound, channel.getAudioAttributes());
            refreshChannel(channel);
        }
    }
}

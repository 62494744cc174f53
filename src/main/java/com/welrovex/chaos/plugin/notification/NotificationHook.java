/*
 * Lets a plugin running inside a host app use the system notification service as its own. The
 * constructor wraps the current service binder, hook() installs the wrapping proxy into the
 * NotificationManager and Toast service fields, and registerHookMethods maps service method names
 * to hooks, with many hooks registered only on matching platform versions. Channel and group ids
 * and names are given a plugin prefix on the way in (encodeChannels, replaceGroupsInArgs) and lose
 * it on the way out (decodeChannel, decodeGroup), and list results are filtered down to prefixed
 * entries. Enqueue and cancel calls go through NotificationManagerProxy, which maps the plugin's
 * id and tag to a stub id and tag.
 */
package com.welrovex.chaos.plugin.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.net.Uri;
import android.os.Build;
import android.os.IInterface;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaos.parcel.OriNotification;
import com.welrovex.chaos.parcel.StubNotification;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.NotificationManagerProxy;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.HookContainer;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.PackageNameArgHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ref.android.app.NotificationManager;
import ref.android.content.pm.ParceledListSliceJBMR2;
import ref.android.widget.Toast;

@SuppressWarnings({"rawtypes", "unchecked"})
public class NotificationHook extends BaseHook<HookContainer<IInterface>> {

    public NotificationHook() {
        // Wraps whatever binder NotificationManager.getService returns at construction time, so
        // the hook must be built before hook() installs the proxy.
        super(new HookContainer<>(NotificationManager.getService.invoke(), "notification"));
    }

    @Override
    public void hook() {
        // Toast keeps its own cached service reference, so the same proxy is set there too;
        // otherwise toast calls would reach the unwrapped service.
        NotificationManager.sService.set(getContainer().getProxy());
        Toast.sService.set(getContainer().getProxy());
    }

    @Override
    public boolean isHookFailed() {
        // Identity check: if getService no longer returns this container's proxy, the install did
        // not stick.
        return (NotificationManager.getService.invoke() != getContainer().getProxy());
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        // The two enqueue variants get separate EnqueueHook instances, so each keeps its own
        // originalId and replacedId fields.
        addNamedHook("enqueueNotificationWithTag", new EnqueueHook());
        addNamedHook("enqueueNotificationWithTagPriority", new EnqueueHook());
        addNamedHook("cancelNotificationWithTag", new CancelHook());
        addNamedHook("cancelAllNotifications", new CancelAllHook());

        addNamedHook("enqueueToast", new PackageNameArgHook(0));
        addNamedHook("enqueueToastEx", new PackageNameArgHook(0));
        // Edge calls are registered only when BuildCompat.hasEdgeNotificationApi() reports them.
        if (BuildCompat.hasEdgeNotificationApi()) {
            addNamedHook("enqueueToastLog", new PackageNameArgHook(0));
            addNamedHook("removeEdgeNotification", new PackageNameArgHook(0));
        }
        addNamedHook("cancelToast", new PackageNameArgHook(0));
        addNamedHook("areNotificationsEnabledForPackage", new PackageNameArgHook(0));

        if (BuildCompat.isMarshmallow()) {
            addNamedHook("setInterruptionFilter", new PackageNameArgHook(0));
            addNamedHook("setNotificationPolicy", new PackageNameArgHook(0));
            addNamedHook("getNotificationPolicy", new PackageNameArgHook(0));
            addNamedHook("setNotificationPolicyAccessGranted", new PackageNameArgHook(0));
            addNamedHook("isNotificationPolicyAccessGranted", new PackageNameArgHook(0));
            addNamedHook("isNotificationPolicyAccessGrantedForPackage", new PackageNameArgHook(0));
            addNamedHook("getAppActiveNotifications", new ActiveNotificationsHook());
        }
        if (BuildCompat.isNougat()) {
            addNamedHook("requestBindListener", new ConstantResultHook(null));
            addNamedHook("getPackageImportance", new PackageNameArgHook(0));
            addNamedHook("areNotificationsEnabled", new PackageNameArgHook(0));
        }
        if (BuildCompat.isOreo()) {
            addNamedHook("getNotificationChannels", new ChannelsListHook());
            // The list of channels sits at argument 1 here and at argument 2 in the ForPackage
            // variant, which ChannelCreateHook reads through its argIndex.
            addNamedHook("createNotificationChannels", new ChannelCreateHook(1));
            addNamedHook("createNotificationChannelsForPackage", new ChannelCreateHook(2));
            addNamedHook("getNotificationChannel", new ChannelGetHook());
            addNamedHook("deleteNotificationChannel", new ChannelDeleteHook());
            addNamedHook("createNotificationChannelGroups", new ChannelGroupCreateHook());
            addNamedHook("getNotificationChannelGroups", new ChannelGroupsListHook());
            addNamedHook("getNotificationChannelGroup", new ChannelGroupGetHook());
            addNamedHook("deleteNotificationChannelGroup", new ChannelGroupDeleteHook());
        }
        if (BuildCompat.isQ()) {
            addNamedHook("shouldGroupPkg", new GroupPkgHook());
            addNamedHook("canNotifyAsPackage", new CanNotifyHook());
            addNamedHook("setNotificationDelegate", new DelegateHook());
            addNamedHook("isPackagePaused", new PackageNameArgHook(0));
        }
        if (BuildCompat.isR()) {
            addNamedHook("areBubblesAllowed", new PackageNameArgHook(0));
            addNamedHook("setBubblesAllowed", new PackageNameArgHook(0));
            addNamedHook("getBubblePreferenceForPackage", new PackageNameArgHook(0));
            addNamedHook("getConversationNotificationChannel", new ConversationChannelHook());
        }
    }

    // Prefixes the ids and names of the groups (and their channels) held in args[index].
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void replaceGroupsInArgs(Object[] args, int index) {
        // args[index] holds a ParceledListSlice; getList unwraps its list so the groups can be
        // edited in place.
        List<NotificationChannelGroup> groups = ParceledListSliceJBMR2.getList.invoke(args[index]);
        if (groups != null) {
            for (NotificationChannelGroup channelGroup : groups) {
                // needsPrefix makes encoding idempotent: with plugin app name Foo the prefix is
                // "Foo_", so "news" becomes "Foo_news" while "Foo_news" is left alone.
                String name = channelGroup.getId();
                if (needsPrefix(name))
                    ref.android.app.NotificationChannelGroup.mId.set(channelGroup, addPrefix(name));

                name = String.valueOf(channelGroup.getName());
                if (needsPrefix(name))
                    ref.android.app.NotificationChannelGroup.mName.set(channelGroup, addPrefix(name));
                if (channelGroup.getChannels() != null && channelGroup.getChannels().size() > 0) {
                    List<NotificationChannel> channels = channelGroup.getChannels();
                    // forGroup is true because these channels belong to a group that is being
                    // created in this same call, so their group reference is kept without an
                    // existence check.
                    encodeChannels(true, channels);
                    ref.android.app.NotificationChannelGroup.mChannels.set(channelGroup, channels);
                }
            }
            // A new slice is built from the edited list and put back only when the list was
            // unwrapped; a null list leaves the argument as it was.
            args[index] = ParceledListSliceJBMR2.ctor.newInstance(groups);
        }
    }

    // Unless forGroup is set, a prefixed group that does not exist yet is dropped from the channel.
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void encodeChannels(boolean forGroup, List<NotificationChannel> list) {
        for (NotificationChannel channel : list) {
            CharSequence name = channel.getName();
            if (!TextUtils.isEmpty(name) && !isPrefixed(name)) {
                channel.setName(addPrefix(name));
            }
            String group = channel.getGroup();
            if (needsPrefix(group)) {
                String newGroup = addPrefix(group);
                // Outside group creation, a channel keeps its prefixed group only if
                // isSystemChannelGroupExist2 finds that group on the host side; otherwise the
                // group is cleared to null and the channel is created ungrouped.
                if (forGroup || NotificationManagerProxy.getInstance().isSystemChannelGroupExist2(newGroup))
                    channel.setGroup(newGroup);
                else
                    channel.setGroup(null);
            }
            String id = channel.getId();
            if (needsPrefix(id))
                ref.android.app.NotificationChannel.mId.set(channel, addPrefix(id));
            // The sound URI is passed through StubIntents.redirectUri and set back with the
            // channel's existing audio attributes.
            if (channel.getSound() != null) {
                Uri sound = StubIntents.redirectUri(channel.getSound());
                channel.setSound(sound, channel.getAudioAttributes());
            }
            // mParentId is a reflective field that may be null when it cannot be resolved, so it
            // is checked before use even on R.
            if (BuildCompat.isR() && ref.android.app.NotificationChannel.mParentId != null) {
                String parentId = ref.android.app.NotificationChannel.mParentId.get(channel);
                if (needsPrefix(parentId))
                    ref.android.app.NotificationChannel.mParentId.set(channel, addPrefix(parentId));
            }
        }
    }

    // Assumes the value starts with the prefix; every caller checks hasPrefix first. With prefix
    // "Foo_", "Foo_news" becomes "news" by cutting off the first four characters.
    private static String stripPrefix(CharSequence value) {
        if (TextUtils.isEmpty(value)) return String.valueOf(value);
        return value.toString().substring(getPrefix().length());
    }

    private static String addPrefix(CharSequence value) {
        return StringUtils.concatObjects(getPrefix(), value);
    }

    // The plugin's channel and group ids and names carry this prefix on the host side.
    public static String getPrefix() {
        // Rebuilt on every call from PluginImpl's plugin app name followed by "_".
        return StringUtils.concatStrings(PluginImpl.get().getPluginAppName(), "_");
    }

    public static boolean hasPrefix(CharSequence value) {
        // hasPrefix and needsPrefix are opposites for non-empty values; both return false for null
        // or empty input, so empty ids are never encoded or decoded.
        return !TextUtils.isEmpty(value) && isPrefixed(value);
    }

    public static boolean needsPrefix(CharSequence value) {
        return !TextUtils.isEmpty(value) && !isPrefixed(value);
    }

    private static boolean isPrefixed(CharSequence value) {
        if (TextUtils.isEmpty(value)) return false;
        return value.toString().startsWith(getPrefix());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void decodeGroup(NotificationChannelGroup group) {
        // decodeGroup is the inverse of the group part of replaceGroupsInArgs: it strips the
        // prefix from the id, the name and each contained channel.
        String id = group.getId();
        if (hasPrefix(id))
            ref.android.app.NotificationChannelGroup.mId.set(group, stripPrefix(id));

        CharSequence name = group.getName();
        if (hasPrefix(name))
            ref.android.app.NotificationChannelGroup.mName.set(group, stripPrefix(name));

        if (group.getChannels() != null && group.getChannels().size() > 0) {
            for (NotificationChannel channel : group.getChannels())
                decodeChannel(channel);
            // The list of decoded channels is written back into the group's mChannels field.
            ref.android.app.NotificationChannelGroup.mChannels.set(group, group.getChannels());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void decodeChannel(NotificationChannel channel) {
        String group = channel.getGroup();
        if (hasPrefix(group))
            channel.setGroup(stripPrefix(group));

        CharSequence name = channel.getName();
        if (hasPrefix(name))
            channel.setName(stripPrefix(name));

        String id = channel.getId();
        if (hasPrefix(id))
            ref.android.app.NotificationChannel.mId.set(channel, stripPrefix(id));
        // Same guard as in encodeChannels: the parent id is only touched when the reflective field
        // exists on R and later.
        if (BuildCompat.isR() && ref.android.app.NotificationChannel.mParentId != null) {
            String parentId = ref.android.app.NotificationChannel.mParentId.get(channel);
            if (hasPrefix(parentId))
                ref.android.app.NotificationChannel.mParentId.set(channel, stripPrefix(parentId));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ConversationChannelHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Both package arguments, at positions 0 and 2, become the host package, and the
            // channel id at position 3 is prefixed so the lookup finds the host-side copy.
            args[0] = getHostPackageName();
            args[2] = getHostPackageName();
            String channelId = (String) args[3];
            if (needsPrefix(channelId)) {
                args[3] = addPrefix(channelId);
            }
            Object result = super.invokeOriginal(who, method, args);
            if (result != null) {
                // The returned channel is decoded so the plugin sees its own unprefixed id, name
                // and group.
                decodeChannel((NotificationChannel) result);
            }
            return result;
        }
    }

    private static class DelegateHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The delegate at argument 1 is swapped for the host package only when it names an
            // installed plugin; any other package is passed on unchanged.
            args[0] = getHostPackageName();
            String pkg = (String) args[1];
            if (ChaosCore.getInstance().isPluginInstalled2(pkg)) {
                args[1] = getHostPackageName();
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    private static class CanNotifyHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The package is rewritten only when the call has more than two arguments and the
            // first one is a String.
            if (args != null && args.length > 2 && (args[0] instanceof String)) {
                args[0] = getHostPackageName();
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    private static class GroupPkgHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Only a first argument that is a String gets replaced.
            if (args != null && args.length > 0 && (args[0] instanceof String)) {
                args[0] = getHostPackageName();
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupGetHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The group id is prefixed before the lookup, and the result is decoded only when its
            // id carries the prefix.
            args[0] = getHostPackageName();
            String groupId = (String) args[1];
            if (needsPrefix(groupId)) {
                args[1] = addPrefix(groupId);
            }
            Object result = super.invokeOriginal(who, method, args);
            if (result != null) {
                NotificationChannelGroup group = (NotificationChannelGroup) result;
                if (hasPrefix(group.getId())) {
                    decodeGroup(group);
                }
            }
            return result;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelDeleteHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            // The id at argument 1 gets the same prefix used when the channel was created, so the
            // delete reaches the host-side channel.
            String channelName = (String) args[1];
            if (needsPrefix(channelName)) {
                args[1] = addPrefix(channelName);
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupDeleteHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            String groupId = (String) args[1];
            // Adds the prefix the group was stored under at creation.
            if (needsPrefix(groupId))
                args[1] = addPrefix(groupId);
            return super.invokeOriginal(who, method, args);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGetHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            // From Q the call carries a second package argument at position 2; the channel id is
            // read from the last argument because its position depends on the version.
            if (BuildCompat.isQ()) args[2] = getHostPackageName();
            String channelId = (String) args[args.length - 1];
            if (needsPrefix(channelId))
                args[args.length - 1] = addPrefix(channelId);
            Object result = super.invokeOriginal(who, method, args);
            if (result != null)
                decodeChannel((NotificationChannel) result);
            return result;
        }
    }

    // Returns only the plugin's own channels.
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelsListHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            // On Q and later argument 1 is also a package and is set to the host package.
            if (BuildCompat.isQ()) args[1] = getHostPackageName();
            Object result = super.invokeOriginal(who, method, args);
            List<NotificationChannel> list = ParceledListSliceJBMR2.getList.invoke(result);
            // An empty or missing list is returned as it came.
            if (list != null && list.size() > 0) {
                List<NotificationChannel> targetList = new ArrayList<>();
                for (NotificationChannel c : list) {
                    // Only prefixed channels survive: with prefix "Foo_", "Foo_news" comes back as
                    // "news", while "Bar_x" and unprefixed host channels are dropped.
                    if (hasPrefix(c.getId())) {
                        decodeChannel(c);
                        targetList.add(c);
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(targetList);
            }
            return result;
        }
    }

    // Returns only the plugin's own channel groups.
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupsListHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            Object result = super.invokeOriginal(who, method, args);
            List<NotificationChannelGroup> list = ParceledListSliceJBMR2.getList.invoke(result);
            // Unlike the channel list, an empty group list is also rewrapped, which gives an empty
            // slice.
            if (list != null) {
                List<NotificationChannelGroup> targetList = new ArrayList<>();
                for (NotificationChannelGroup group : list) {
                    if (hasPrefix(group.getId())) {
                        decodeGroup(group);
                        targetList.add(group);
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(targetList);
            }
            return result;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelGroupCreateHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            // The groups at argument 1 are prefixed along with their channels before the service
            // sees them.
            replaceGroupsInArgs(args, 1);
            return super.invokeOriginal(who, method, args);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class ChannelCreateHook extends MethodHook {
        /**
         * The default of 1 is replaced by the constructor value, which is 1 or 2 depending on the
         * registered method.
         */
        private int argIndex = 1;

        ChannelCreateHook(int index) {
            this.argIndex = index;
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            args[0] = getHostPackageName();
            // forGroup is false here, so a channel's group is kept only when that prefixed group
            // already exists on the host side.
            List<NotificationChannel> list = ParceledListSliceJBMR2.getList.invoke(args[argIndex]);
            if (list != null && list.size() > 0)
                encodeChannels(false, list);
            args[argIndex] = ParceledListSliceJBMR2.ctor.newInstance(list);
            return super.invokeOriginal(who, method, args);
        }
    }

    // Keeps the plugin's notifications and gives them back their original package, id and tag.
    private static class ActiveNotificationsHook extends MethodHook {
        /**
         * The caller's package, stored on the instance for each call and read while filtering that
         * call's result.
         */
        String packageFilter;

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Captured before argument 0 is replaced by the host package, because it is needed to
            // map notifications back.
            packageFilter = (String) args[0];
            args[0] = getHostPackageName();
            Object result = super.invokeOriginal(who, method, args);
            if (result != null) {
                ArrayList<StatusBarNotification> list = new ArrayList<>();
                List<StatusBarNotification> tmpList = ParceledListSliceJBMR2.getList.invoke(result);

                for (int i = 0; i < tmpList.size(); i++) {
                    StatusBarNotification sbn = tmpList.get(i);
                    if (null == sbn) continue;
                    // The proxy looks up the original notification from the posted id and tag plus
                    // the caller's package; a null result means the notification is not the
                    // plugin's, so it is skipped.
                    OriNotification processedNotification = NotificationManagerProxy.getInstance().getOriNotification2(sbn.getId(), sbn.getTag(), packageFilter);
                    if (processedNotification != null) {
                        try {
                            // With a null package the notification is still kept, but its pkg, id
                            // and tag are not rewritten.
                            if (packageFilter != null) {
                                // Fields are looked up on the runtime class; if a lookup or set
                                // fails, the exception is printed and the notification is still
                                // added with whatever fields were already changed.
                                Field sPkg = sbn.getClass().getDeclaredField("pkg");
                                sPkg.setAccessible(true);
                                sPkg.set(sbn, packageFilter);

                                Field sId = sbn.getClass().getDeclaredField("id");
                                sId.setAccessible(true);
                                sId.set(sbn, processedNotification.id);

                                Field sTag = sbn.getClass().getDeclaredField("tag");
                                sTag.setAccessible(true);
                                sTag.set(sbn, processedNotification.tag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        list.add(sbn);
                    }
                }
                result = ParceledListSliceJBMR2.ctor.newInstance(list);
            }
            return result;
        }
    }

    private static class CancelAllHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The service is never called: cancellation for the given package is left entirely to
            // NotificationManagerProxy, and null is returned as the result.
            String pkg = (String) args[0];
            NotificationManagerProxy.getInstance().cancelAllNotifications2(pkg);
            return null;
        }
    }

    private static class CancelHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Read before argument 0 is overwritten, since the proxy maps ids by the plugin's
            // package.
            String originalPkg = (String) args[0];
            args[0] = getHostPackageName();
            if (BuildCompat.isR()) args[1] = getHostPackageName();
            // On R an extra package argument shifts the layout from (pkg, tag, id) to (pkg, opPkg,
            // tag, id), so the tag moves from 1 to 2 and the id from 2 to 3.
            String tag = (String) args[BuildCompat.isR() ? 2 : 1];
            int id = (int) args[BuildCompat.isR() ? 3 : 2];
            // When the proxy knows a stub for this id and tag, the service cancels the stub; when
            // it returns null, the plugin's own tag and id are forwarded unchanged.
            StubNotification stubNotification = NotificationManagerProxy.getInstance().cancelNotificationWithTag2(originalPkg, id, tag);
            if (stubNotification != null) {
                args[BuildCompat.isR() ? 2 : 1] = stubNotification.tag;
                args[BuildCompat.isR() ? 3 : 2] = stubNotification.id;
                int replacedId = stubNotification.id;
                String replacedTag = stubNotification.tag;
                // On platforms where BuildCompat.needsCancelReset() holds, the message count for
                // the plugin package is reset to 0 after a mapped cancel.
                if (BuildCompat.needsCancelReset())
                    NotificationManagerProxy.getInstance().updateMessageCount(originalPkg, null, 0);
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    private static class EnqueueHook extends MethodHook {
        /**
         * Written in invokeOriginal and read in afterInvoke of the same call, so overlapping calls
         * on one instance share these values.
         */
        private int originalId;
        private int replacedId;

        // Hands the plugin's own id back in place of the stub id.
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) {
            // Only before Oreo is an int[] id argument searched for; a match at index 0 is ignored
            // because idArgIndex must be positive.
            if (args != null && !BuildCompat.isOreo()) {
                int idArgIndex = ArgUtils.indexOfType(args, int[].class);
                if (idArgIndex > 0) {
                    int[] idArr = (int[]) args[idArgIndex];
                    if (idArr != null && idArr.length > 0) {
                        // Example: plugin id 7 posted as stub id 1001; if the service writes 1001
                        // into the array, the plugin gets 7 back. Other values are left untouched.
                        if (idArr[0] == replacedId)
                            idArr[0] = originalId;
                    }
                }
            }
            super.afterInvoke(who, method, args, result);
            return result;
        }

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            String originalPkg = (String) args[0];
            String originalTag = (String) args[2];
            int originalId = (int) args[3];
            int index = 4;
            this.originalId = originalId;
            // Starting replacedId at originalId makes afterInvoke a no-op when no stub is
            // assigned.
            this.replacedId = originalId;
            Notification notification = (Notification) args[index];
            if (notification != null) {
                // The notification is prepared in place for the plugin's package, id and tag
                // before any channel conversion.
                NotificationManagerProxy.prepareNotification(originalPkg, originalId, originalTag, notification, false);
                args[index] = notification;

                // The channel check runs against the configured plugin package and may return a
                // converted copy that replaces the argument.
                Notification tempNotification = NotificationManagerProxy.getInstance().checkSystemNotificationChannel2(getConfiguredPluginPackage(), notification);

                if (tempNotification != null) {
                    args[index] = tempNotification;
                } else {
                    // No converted copy (always so before Oreo): the prepared original is posted.
                    tempNotification = notification;
                }
                if (BuildCompat.isOreo()) {
                    // The sound fix uses the channel id of the notification that will actually be
                    // posted.
                    NotificationManagerProxy.getInstance().fixChannelSound(tempNotification.getChannelId());
                }

                // Without plugin info for the calling package the call returns null before
                // anything reaches the service.
                if (ChaosCore.getInstance().getPluginInfo2(originalPkg) == null) {
                    return null;
                }
                NotificationManagerProxy.stripNotificationEffects(tempNotification);
                notification = tempNotification;
                args[index] = notification;
                // The proxy returns the stub id and tag to post under; they replace the tag and id
                // at positions 2 and 3, and the stub id is recorded for afterInvoke.
                StubNotification stub = NotificationManagerProxy.getInstance().enqueueNotification(originalPkg, originalId, originalTag, notification, null, null);
                if (stub != null) {
                    args[2] = stub.tag;
                    args[3] = stub.id;
                    this.replacedId = stub.id;
                    String replacedTag = stub.tag;
                }
            }
            // Both package arguments are set to the host package before forwarding, also when the
            // notification argument was null.
            args[0] = getHostPackageName();
            args[1] = getHostPackageName();
            return super.invokeOriginal(who, method, args);
        }
    }
}

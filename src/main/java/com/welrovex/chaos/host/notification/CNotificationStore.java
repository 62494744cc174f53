/*
 * Process-wide registry of CNotification entries keyed by getKey, which reports posts and removals
 * to NotificationListener instances. The map and the listener list each serve as their own lock,
 * and listeners are called only after the map lock is released, with removed entries collected
 * into a list first. When BuildCompat.isKitKatWatch holds, posting a group summary evicts that
 * group's children and reports them removed, and a child posted while its group already has a
 * summary is stored but not reported. Cancels match package, id and tag through TextUtils.equals,
 * so a null tag matches only a null tag.
 */
package com.welrovex.chaos.host.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.helper.compat.BuildCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CNotificationStore {

    /**
     * Lazily created on the first getInstance call; creation and reads both happen under the class
     * lock.
     */
    private static CNotificationStore instance;
    private Map<String, CNotification> notifications = new HashMap<>();
    private List<NotificationListener> listeners = new ArrayList<>();

    public static CNotificationStore getInstance() {
        synchronized (CNotificationStore.class) {
            if (instance == null)
                instance = new CNotificationStore();

            return CNotificationStore.instance;
        }
    }

    /**
     * Takes every non-summary entry of the given group out of the map. The caller already holds
     * the map lock, and re-entering it here is allowed.
     */
    @TargetApi(20)
    private List<CNotification> removeGroupChildren(String group) {
        List<CNotification> children = new ArrayList<>();
        synchronized (this.notifications) {
            Iterator<Map.Entry<String, CNotification>> iterator = this.notifications.entrySet().iterator();

            while (iterator.hasNext()) {
                CNotification n = iterator.next().getValue();
                if (TextUtils.equals(group, n.getNotification().getGroup())) {
                    if (this.isGroupChild(n)) {
                        children.add(n);
                        iterator.remove();
                    }
                }
            }
        }
        // Returns null rather than an empty list, so addNotification skips notifyRemoved when
        // nothing was evicted.
        if (children.size() == 0)
            return null;
        else
            return children;
    }

    /**
     * Linear scan that returns the first summary found for the group. Because HashMap order is
     * unspecified, any one of several summaries may be returned.
     */
    @TargetApi(20)
    private CNotification findGroupSummary(String group) {
        synchronized (this.notifications) {
            Iterator<CNotification> iterator = this.notifications.values().iterator();
            CNotification n;
            do {
                if (!iterator.hasNext())
                    return null;
                n = iterator.next();
            } while (!TextUtils.equals(n.getNotification().getGroup(), group) || !isGroupSummary(n));
            return n;
        }
    }

    @RequiresApi(
            api = 20
    )
    private boolean isGroupSummary(CNotification n) {
        Notification notification = n.getNotification();
        // A notification with a null group is neither a summary nor a child, so ungrouped posts
        // bypass both group rules in addNotification.
        return notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    @RequiresApi(
            api = 20
    )
    private boolean isGroupChild(CNotification n) {
        Notification notification = n.getNotification();
        return notification.getGroup() != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0;
    }

    /**
     * Each listener runs inside its own try block, so an exception from one listener is printed
     * and the remaining listeners are still called.
     */
    private void notifyPosted(CNotification cn) {
        synchronized (this.listeners) {
            for (NotificationListener l : this.listeners) {
                try {
                    l.onNotificationPosted(cn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifyRemoved(List<CNotification> removed) {
        synchronized (this.listeners) {
            for (NotificationListener l : this.listeners) {
                try {
                    l.onNotificationsRemoved(removed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void cancelNotification(String pkg, int id, String tag) {
        ArrayList<CNotification> clears = new ArrayList<>();

        synchronized (this.notifications) {
            Iterator<Map.Entry<String, CNotification>> iterator = this.notifications.entrySet().iterator();
            while (iterator.hasNext()) {
                CNotification n = iterator.next().getValue();
                if (TextUtils.equals(n.getPackageName(), pkg) && n.getId() == id && TextUtils.equals(n.getTag(), tag)) {
                    clears.add(n);
                    iterator.remove();
                }
            }
        }

        if (clears.size() > 0) {
            this.notifyRemoved(clears);
        }

    }

    /**
     * Like cancelNotification, but it also requires FLAG_AUTO_CANCEL and reports whether anything
     * was removed. A matching entry without the flag is left in place, and the method returns
     * false.
     */
    public boolean cancelAutoCancelNotification(String pkg, int id, String tag) {
        ArrayList<CNotification> clears = new ArrayList<>();

        synchronized (this.notifications) {
            Iterator<Map.Entry<String, CNotification>> iterator = this.notifications.entrySet().iterator();
            while (iterator.hasNext()) {
                CNotification n = iterator.next().getValue();
                if (TextUtils.equals(n.getPackageName(), pkg) && n.getId() == id && TextUtils.equals(n.getTag(), tag) && n.isAutoCancel()) {
                    clears.add(n);
                    iterator.remove();
                }
            }
        }

        if (clears.size() > 0) {
            this.notifyRemoved(clears);
            return true;
        }
        return false;
    }

    public void addNotification(CNotification notification) {
        List<CNotification> removedNotifications = null;
        synchronized (this.notifications) {
            // Putting the entry first means a re-post with the same package, id and tag replaces
            // the old entry, even when the group rule below then suppresses the post callback.
            this.notifications.put(notification.getKey(), notification);
            if (BuildCompat.isKitKatWatch()) {
                if (this.isGroupSummary(notification)) {
                    removedNotifications = this.removeGroupChildren(notification.getNotification().getGroup());
                } else if (this.isGroupChild(notification) && this.findGroupSummary(notification.getNotification().getGroup()) != null) {
                    return;
                }
            }
        }

        if (removedNotifications != null) {
            this.notifyRemoved(removedNotifications);
        }
        this.notifyPosted(notification);
    }

}

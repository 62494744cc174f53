/*
 * CNotificationStore calls these when an entry is posted to it and when a batch of entries is
 * removed from it.
 */
package com.welrovex.chaos.host.notification;

import java.util.List;

public interface NotificationListener {
   void onNotificationPosted(CNotification notification);

   void onNotificationsRemoved(List<CNotification> notifications);
}

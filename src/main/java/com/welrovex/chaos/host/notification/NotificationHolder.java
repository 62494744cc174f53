/*
 * Package-private holder built from a LayoutIdCollector; loading the class reads that collector's
 * TAG constant.
 */
package com.welrovex.chaos.host.notification;

import java.util.HashMap;

class NotificationHolder {

    static {
        String tag = LayoutIdCollector.TAG;
    }

    NotificationHolder(LayoutIdCollector collector) {
        new HashMap<>();
    }
}

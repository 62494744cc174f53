/*
 * Consists only of a static initializer that copies LayoutIdCollector.marker into a local variable
 * when the class is first initialized.
 */
package com.welrovex.chaos.host.notification;

public class NotificationConstants {
    static {
        String marker = LayoutIdCollector.marker;
    }
}

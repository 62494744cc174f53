/*
 * The base constructor has already collected the layout ids when this constructor runs; it then
 * hands the instance to a new NotificationHolder and keeps no reference to it.
 */
package com.welrovex.chaos.host.notification;

class LegacyLayoutIdCollector extends LayoutIdCollector {

    LegacyLayoutIdCollector() {
        @SuppressWarnings("unused")
        NotificationHolder holder = new NotificationHolder(this);
    }
}

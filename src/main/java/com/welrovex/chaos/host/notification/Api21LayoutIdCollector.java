/*
 * Picked by LayoutIdCollector.create on SDK 21 and up, and inherits everything from
 * LegacyLayoutIdCollector unchanged.
 */
package com.welrovex.chaos.host.notification;

import android.annotation.TargetApi;

@TargetApi(21)
class Api21LayoutIdCollector extends LegacyLayoutIdCollector {
}

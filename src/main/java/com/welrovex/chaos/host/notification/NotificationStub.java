/*
 * Declares an empty package-private class with no members.
 */
package com.welrovex.chaos.host.notification;

class NotificationStub {
}

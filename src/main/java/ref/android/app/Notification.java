/*
 * Mirrors Notification's mChannelId field, and in Builder the mStyle field and static
 * recoverBuilder(Context, Notification).
 */
package ref.android.app;

import android.content.Context;

import ref.MethodParams;
import ref.RefClass;
import ref.RefField;
import ref.RefMethodStatic;

public class Notification {
    public static Class<?> TYPE = RefClass.load(Notification.class, "android.app.Notification");
    public static RefField<String> mChannelId;

    public static class Builder {
        public static Class<?> TYPE = RefClass.load(Builder.class, "android.app.Notification$Builder");
        public static RefField<android.app.Notification.Style> mStyle;
        /**
         * Static, so invoke takes only the context and the notification. If the call throws,
         * invoke returns null.
         */
        @MethodParams({Context.class, android.app.Notification.class}) public static RefMethodStatic<android.app.Notification.Builder> recoverBuilder;
    }
}

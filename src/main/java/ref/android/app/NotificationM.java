/*
 * A second Notification mirror that holds only the mLargeIcon and mSmallIcon fields.
 */
package ref.android.app;

import android.graphics.drawable.Icon;

import ref.RefClass;
import ref.RefField;

public class NotificationM {
    public static Class<?> TYPE = RefClass.load(NotificationM.class, "android.app.Notification");
    public static RefField<Icon> mLargeIcon;
    public static RefField<Icon> mSmallIcon;
}

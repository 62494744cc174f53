/*
 * Binds NotificationChannel's mId and mParentId string fields for reading or overwriting.
 */
package ref.android.app;

import ref.RefClass;
import ref.RefField;

public class NotificationChannel {
    public static Class<?> TYPE = RefClass.load(NotificationChannel.class, "android.app.NotificationChannel");
    public static RefField<String> mId;
    public static RefField<String> mParentId;
}

/*
 * Binds NotificationChannelGroup's mId, mName and mChannels. mChannels is a raw List, so the
 * caller casts its elements.
 */
package ref.android.app;

import java.util.List;

import ref.RefClass;
import ref.RefField;

public class NotificationChannelGroup {
    public static Class<?> TYPE = RefClass.load(NotificationChannelGroup.class, "android.app.NotificationChannelGroup");
    public static RefField<List> mChannels;
    public static RefField<String> mId;
    public static RefField<CharSequence> mName;
}

/*
 * A second ActivityManager mirror that holds only the static IActivityManagerSingleton field.
 */
package ref.android.app;

import ref.RefClass;
import ref.RefFieldStatic;

public class ActivityManagerOreo {
    public static Class<?> TYPE = RefClass.load(ActivityManagerOreo.class, "android.app.ActivityManager");
    public static RefFieldStatic<Object> IActivityManagerSingleton;
}

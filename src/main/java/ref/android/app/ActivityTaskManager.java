/*
 * Binds ActivityTaskManager's static IActivityTaskManagerSingleton field; it stays null where the
 * class is missing.
 */
package ref.android.app;

import ref.RefClass;
import ref.RefFieldStatic;

public class ActivityTaskManager {
    public static Class<?> TYPE = RefClass.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");
    public static RefFieldStatic<Object> IActivityTaskManagerSingleton;
}

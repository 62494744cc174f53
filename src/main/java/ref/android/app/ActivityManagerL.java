/*
 * Binds the ActivityManager method removeTask that takes exactly one int.
 */
package ref.android.app;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;

public class ActivityManagerL {
    public static Class<?> TYPE = RefClass.load(ActivityManagerL.class, "android.app.ActivityManager");
    @MethodParams({int.class}) public static RefMethod<Boolean> removeTask;
}

/*
 * Mirrors android.app.ActivityClient and its controller singleton. Where the class is absent, TYPE
 * and every member stay null, so callers test them before use.
 */
package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;
import ref.RefFieldStatic;
import ref.RefMethod;
import ref.RefMethodStatic;

public class ActivityClient {
    public static Class<?> TYPE = RefClass.load(ActivityClient.class, "android.app.ActivityClient");
    public static RefMethodStatic<Object> getInstance;
    public static RefMethod<IInterface> getActivityClientController;
    public static RefFieldStatic<Object> INTERFACE_SINGLETON;

    /**
     * Loaded by its binary name with a dollar sign, the form Class.forName needs for a nested
     * class. It binds independently of the outer mirror.
     */
    public static class ActivityClientControllerSingleton {
        public static Class<?> TYPE = RefClass.load(ActivityClientControllerSingleton.class, "android.app.ActivityClient$ActivityClientControllerSingleton");
        public static RefField<IInterface> mKnownInstance;
    }
}

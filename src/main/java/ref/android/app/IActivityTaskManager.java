/*
 * Only the nested Stub's static asInterface(IBinder) is bound, to turn a raw binder into an
 * IActivityTaskManager proxy.
 */
package ref.android.app;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IActivityTaskManager {
    public static Class<?> TYPE = RefClass.load(IActivityTaskManager.class, "android.app.IActivityTaskManager");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.app.IActivityTaskManager$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

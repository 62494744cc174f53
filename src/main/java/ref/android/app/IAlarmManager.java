/*
 * Only IAlarmManager.Stub.asInterface(IBinder) is bound. It is static, so invoke takes the binder
 * alone.
 */
package ref.android.app;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IAlarmManager {
    public static Class<?> TYPE = RefClass.load(IAlarmManager.class, "android.app.IAlarmManager");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.app.IAlarmManager$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

/*
 * Only the nested Stub's static asInterface(IBinder) is bound. The outer TYPE is null where the
 * interface class is missing, and invoke passes just the binder.
 */
package ref.android.app.job;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IJobScheduler {
    public static Class<?> TYPE = RefClass.load(IJobScheduler.class, "android.app.job.IJobScheduler");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.app.job.IJobScheduler$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

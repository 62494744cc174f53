/*
 * Loads com.android.internal.telephony.ISub and, in the nested Stub holder, the static asInterface
 * method of ISub$Stub, which turns an IBinder into an IInterface.
 */
package ref.com.android.internal.telephony;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class ISub {
    public static Class<?> TYPE = RefClass.load(ISub.class, "com.android.internal.telephony.ISub");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "com.android.internal.telephony.ISub$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

/*
 * Loads android.security.IKeystoreService and, in the nested Stub holder, the static asInterface
 * method of IKeystoreService$Stub, which turns an IBinder into an IInterface.
 */
package ref.android.security;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IKeystoreService {
    public static Class<?> TYPE = RefClass.load(IKeystoreService.class, "android.security.IKeystoreService");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.security.IKeystoreService$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

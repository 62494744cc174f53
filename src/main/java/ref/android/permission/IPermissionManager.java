/*
 * Loads android.permission.IPermissionManager and, in the nested Stub holder, the static
 * asInterface method of IPermissionManager$Stub, which turns an IBinder into an IInterface.
 */
package ref.android.permission;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IPermissionManager {
    public static Class<?> TYPE = RefClass.load(IPermissionManager.class, "android.permission.IPermissionManager");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.permission.IPermissionManager$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

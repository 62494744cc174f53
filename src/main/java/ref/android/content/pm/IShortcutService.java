/*
 * Loads android.content.pm.IShortcutService and, in the nested Stub holder, the static asInterface
 * method of IShortcutService$Stub, which turns an IBinder into an IInterface.
 */
package ref.android.content.pm;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IShortcutService {
    public static Class<?> TYPE = RefClass.load(IShortcutService.class, "android.content.pm.IShortcutService");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.content.pm.IShortcutService$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

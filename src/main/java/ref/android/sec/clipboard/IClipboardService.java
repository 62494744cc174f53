/*
 * Loads android.sec.clipboard.IClipboardService and, in the nested Stub holder, the static
 * asInterface method of IClipboardService$Stub, which turns an IBinder into an IInterface.
 */
package ref.android.sec.clipboard;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IClipboardService {
    public static Class<?> TYPE = RefClass.load(IClipboardService.class, "android.sec.clipboard.IClipboardService");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.sec.clipboard.IClipboardService$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

/*
 * Loads android.media.IMediaRouterService and, in the nested Stub holder, the static asInterface
 * method of IMediaRouterService$Stub, which turns an IBinder into an IInterface.
 */
package ref.android.media;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class IMediaRouterService {
    public static Class<?> TYPE = RefClass.load(IMediaRouterService.class, "android.media.IMediaRouterService");

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.media.IMediaRouterService$Stub");
        @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
    }
}

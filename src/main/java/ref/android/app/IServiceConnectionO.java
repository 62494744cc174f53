/*
 * Binds IServiceConnection.connected taking ComponentName, IBinder and boolean. A platform whose
 * parameter list differs leaves it null.
 */
package ref.android.app;

import android.content.ComponentName;
import android.os.IBinder;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;

public class IServiceConnectionO {
    public static Class<?> TYPE = RefClass.load(IServiceConnectionO.class, "android.app.IServiceConnection");
    @MethodParams({ComponentName.class, IBinder.class, boolean.class}) public static RefMethod<Void> connected;
}

/*
 * Holds handles for android.os.ServiceManager: the static getService, which looks up an IBinder by
 * String name, and the static sCache map from names to IBinders.
 */
package ref.android.os;

import android.os.IBinder;
import java.util.Map;

import ref.RefClass;
import ref.MethodParams;
import ref.RefFieldStatic;
import ref.RefMethodStatic;

public class ServiceManager {
    public static Class<?> TYPE = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    @MethodParams({String.class}) public static RefMethodStatic<IBinder> getService;
    public static RefFieldStatic<Map<String, IBinder>> sCache;
}

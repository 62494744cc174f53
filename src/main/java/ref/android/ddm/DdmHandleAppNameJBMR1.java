/*
 * Targets the same setAppName as DdmHandleAppName, but with a second int parameter, so it
 * describes a different signature.
 */
package ref.android.ddm;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class DdmHandleAppNameJBMR1 {
    public static Class<?> TYPE = RefClass.load(DdmHandleAppNameJBMR1.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class, int.class}) public static RefMethodStatic<Void> setAppName;
}

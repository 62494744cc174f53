/*
 * Holds a handle for the static setAppName method of android.ddm.DdmHandleAppName, taking a single
 * String.
 */
package ref.android.ddm;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class DdmHandleAppName {
    public static Class<?> TYPE = RefClass.load(DdmHandleAppName.class, "android.ddm.DdmHandleAppName");
    @MethodParams({String.class}) public static RefMethodStatic<Void> setAppName;
}

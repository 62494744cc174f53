/*
 * Holds a handle for the static setArgV0 method of android.os.Process, which takes one String.
 */
package ref.android.os;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class Process {
    public static Class<?> TYPE = RefClass.load(Process.class, "android.os.Process");
    @MethodParams({String.class}) public static RefMethodStatic<Void> setArgV0;
}

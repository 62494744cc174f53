/*
 * Holds handles for dalvik.system.VMRuntime: the static getRuntime, which returns the runtime
 * object, and the instance methods is64Bit and setTargetSdkVersion(int), which need such an object
 * to be called on.
 */
package ref.dalvik.system;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;
import ref.RefMethodStatic;

public class VMRuntime {
    public static Class<?> TYPE = RefClass.load(VMRuntime.class, "dalvik.system.VMRuntime");
    public static RefMethodStatic<Object> getRuntime;
    public static RefMethod<Boolean> is64Bit;
    @MethodParams({int.class}) public static RefMethod<Void> setTargetSdkVersion;
}

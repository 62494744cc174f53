/*
 * Holds handles for static members of android.os.StrictMode: the int flags
 * DETECT_VM_FILE_URI_EXPOSURE and PENALTY_DEATH_ON_FILE_URI_EXPOSURE, the int sVmPolicyMask, and
 * disableDeathOnFileUriExposure.
 */
package ref.android.os;

import ref.RefClass;
import ref.RefFieldStaticInt;
import ref.RefMethodStatic;

public class StrictMode {
    public static Class<?> TYPE = RefClass.load(StrictMode.class, "android.os.StrictMode");
    public static RefFieldStaticInt DETECT_VM_FILE_URI_EXPOSURE;
    public static RefFieldStaticInt PENALTY_DEATH_ON_FILE_URI_EXPOSURE;
    public static RefMethodStatic<Void> disableDeathOnFileUriExposure;
    public static RefFieldStaticInt sVmPolicyMask;
}

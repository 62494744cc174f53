/*
 * Holds handles for android.content.res.CompatibilityInfo: the static DEFAULT_COMPATIBILITY_INFO
 * instance as an Object, and a constructor taking an ApplicationInfo, two ints and a boolean.
 */
package ref.android.content.res;

import android.content.pm.ApplicationInfo;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefFieldStatic;

public class CompatibilityInfo {
    public static Class<?> TYPE = RefClass.load(CompatibilityInfo.class, "android.content.res.CompatibilityInfo");
    public static RefFieldStatic<Object> DEFAULT_COMPATIBILITY_INFO;
    @MethodParams({ApplicationInfo.class, int.class, int.class, boolean.class}) public static RefConstructor<Object> ctor;
}

/*
 * Holds a handle for the String field primaryCpuAbi of android.content.pm.ApplicationInfo.
 */
package ref.android.content.pm;

import ref.RefClass;
import ref.RefField;

public class ApplicationInfoL {
    public static Class<?> TYPE = RefClass.load(ApplicationInfoL.class, "android.content.pm.ApplicationInfo");
    public static RefField<String> primaryCpuAbi;
}

/*
 * Holds a handle for the String field deviceEncryptedDataDir of
 * android.content.pm.ApplicationInfo.
 */
package ref.android.content.pm;

import ref.RefClass;
import ref.RefField;

public class ApplicationInfoN {
    public static Class<?> TYPE = RefClass.load(ApplicationInfoN.class, "android.content.pm.ApplicationInfo");
    public static RefField<String> deviceEncryptedDataDir;
}

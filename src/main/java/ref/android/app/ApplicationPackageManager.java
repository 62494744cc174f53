/*
 * Binds ApplicationPackageManager's mPermissionManager instance field, typed loosely as Object.
 */
package ref.android.app;

import ref.RefClass;
import ref.RefField;

public class ApplicationPackageManager {
    public static Class<?> TYPE = RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    public static RefField<Object> mPermissionManager;
}

/*
 * Holds a handle for the static disablePermissionCache method of
 * android.permission.PermissionManager.
 */
package ref.android.permission;

import ref.RefClass;
import ref.RefMethodStatic;

public class PermissionManager {
    public static Class<?> TYPE = RefClass.load(PermissionManager.class, "android.permission.PermissionManager");
    public static RefMethodStatic<Void> disablePermissionCache;
}

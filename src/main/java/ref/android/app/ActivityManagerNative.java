/*
 * Mirrors the static gDefault field and getDefault method of ActivityManagerNative; each stays
 * null where absent.
 */
package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefFieldStatic;
import ref.RefMethodStatic;

public class ActivityManagerNative {
    public static Class<?> TYPE = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");
    public static RefFieldStatic<Object> gDefault;
    public static RefMethodStatic<IInterface> getDefault;
}

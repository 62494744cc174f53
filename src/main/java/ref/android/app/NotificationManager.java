/*
 * Mirrors NotificationManager's cached sService field, its static getService and the
 * IMPORTANCE_HIGH constant, which reads 0 if access fails.
 */
package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefFieldStatic;
import ref.RefFieldStaticInt;
import ref.RefMethodStatic;

public class NotificationManager {
    public static Class<?> TYPE = RefClass.load(NotificationManager.class, "android.app.NotificationManager");
    public static RefFieldStaticInt IMPORTANCE_HIGH;
    public static RefMethodStatic<IInterface> getService;
    public static RefFieldStatic<Object> sService;
}

/*
 * Holds a handle for the static sService field of android.widget.Toast, typed as Object.
 */
package ref.android.widget;

import ref.RefClass;
import ref.RefFieldStatic;

public class Toast {
    public static Class<?> TYPE = RefClass.load(Toast.class, "android.widget.Toast");
    public static RefFieldStatic<Object> sService;
}

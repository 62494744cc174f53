/*
 * Holds handles for android.view.WindowManagerGlobal: the static getWindowSession method,
 * returning an IInterface, and the static sWindowSession field, as an Object.
 */
package ref.android.view;

import android.os.IInterface;

import ref.RefClass;
import ref.RefFieldStatic;
import ref.RefMethodStatic;

public class WindowManagerGlobal {
    public static Class<?> TYPE = RefClass.load(WindowManagerGlobal.class, "android.view.WindowManagerGlobal");
    public static RefMethodStatic<IInterface> getWindowSession;
    public static RefFieldStatic<Object> sWindowSession;
}

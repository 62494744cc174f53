package ref.android.view.inputmethod;

import android.os.IInterface;

import ref.RefClass;
import ref.RefFieldStatic;

/** From U on InputMethodManager calls the service this class caches. */
public class IInputMethodManagerGlobalInvoker {
    public static Class<?> TYPE = RefClass.load(IInputMethodManagerGlobalInvoker.class, "android.view.inputmethod.IInputMethodManagerGlobalInvoker");
    public static RefFieldStatic<IInterface> sServiceCache;
}

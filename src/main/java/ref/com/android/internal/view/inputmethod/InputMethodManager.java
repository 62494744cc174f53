/*
 * Holds a handle for the mService field of android.view.inputmethod.InputMethodManager, typed as
 * an IInterface, although this holder sits in a com.android.internal package.
 */
package ref.com.android.internal.view.inputmethod;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class InputMethodManager {
    public static Class<?> TYPE = RefClass.load(InputMethodManager.class, "android.view.inputmethod.InputMethodManager");
    public static RefField<IInterface> mService;
}

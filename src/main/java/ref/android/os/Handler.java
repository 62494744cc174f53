/*
 * Holds a handle for the mCallback field of android.os.Handler, typed as Handler.Callback.
 */
package ref.android.os;

import ref.RefClass;
import ref.RefField;

public class Handler {
    public static Class<?> TYPE = RefClass.load(Handler.class, "android.os.Handler");
    public static RefField<android.os.Handler.Callback> mCallback;
}

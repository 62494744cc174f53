/*
 * Holds a handle for the mTarget field of android.content.IntentSender, typed as an IInterface.
 */
package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class IntentSender {
    public static Class<?> TYPE = RefClass.load(IntentSender.class, "android.content.IntentSender");
    public static RefField<IInterface> mTarget;
}

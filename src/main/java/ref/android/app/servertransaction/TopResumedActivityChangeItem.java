/*
 * Holds a handle for the mOnTop field of
 * android.app.servertransaction.TopResumedActivityChangeItem, read as a boxed Boolean.
 */
package ref.android.app.servertransaction;

import ref.RefClass;
import ref.RefField;

public class TopResumedActivityChangeItem {
    public static Class<?> TYPE = RefClass.load(TopResumedActivityChangeItem.class, "android.app.servertransaction.TopResumedActivityChangeItem");
    public static RefField<Boolean> mOnTop;
}

/*
 * Holds reflection handles for android.content.BroadcastReceiver: its setPendingResult method and,
 * in the nested holder, the IBinder mToken field of BroadcastReceiver$PendingResult.
 */
package ref.android.content;

import android.os.IBinder;

import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class BroadcastReceiver {
    public static Class<?> TYPE = RefClass.load(BroadcastReceiver.class, "android.content.BroadcastReceiver");
    public static RefMethod<Void> setPendingResult;

    public static class PendingResult {
        public static Class<?> TYPE = RefClass.load(PendingResult.class, "android.content.BroadcastReceiver$PendingResult");
        public static RefField<IBinder> mToken;
    }
}

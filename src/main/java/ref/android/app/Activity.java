/*
 * Mirrors private fields of android.app.Activity by name, such as its token, finished flag and
 * pending result. A field the running platform lacks stays null.
 */
package ref.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import ref.RefClass;
import ref.RefField;

public class Activity {
    public static Class<?> TYPE = RefClass.load(Activity.class, "android.app.Activity");
    public static RefField<ActivityInfo> mActivityInfo;
    public static RefField<Boolean> mFinished;
    public static RefField<android.app.Activity> mParent;
    public static RefField<Integer> mResultCode;
    public static RefField<Intent> mResultData;
    public static RefField<IBinder> mToken;
}

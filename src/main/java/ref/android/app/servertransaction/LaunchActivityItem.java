/*
 * Holds reflection handles for android.app.servertransaction.LaunchActivityItem: its ActivityInfo
 * and Intent fields and its preExecute method.
 */
package ref.android.app.servertransaction;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefField;
import ref.RefMethod;

public class LaunchActivityItem {
    public static Class<?> TYPE = RefClass.load(LaunchActivityItem.class, "android.app.servertransaction.LaunchActivityItem");
    public static RefField<ActivityInfo> mInfo;
    public static RefField<Intent> mIntent;
    /**
     * The parameter types are named as strings because android.app.ClientTransactionHandler is not
     * public SDK API, so it cannot be written here as a class literal.
     */
    @MethodReflectParams({"android.app.ClientTransactionHandler", "android.os.IBinder"}) public static RefMethod<Void> preExecute;
}

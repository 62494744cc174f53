/*
 * Holds reflection handles for android.app.servertransaction.ClientTransaction: its activity
 * callback list, with elements typed as plain Objects, and its IBinder activity token field.
 */
package ref.android.app.servertransaction;

import android.os.IBinder;
import java.util.List;

import ref.RefClass;
import ref.RefField;

public class ClientTransaction {
    public static Class<?> TYPE = RefClass.load(ClientTransaction.class, "android.app.servertransaction.ClientTransaction");
    public static RefField<List<Object>> mActivityCallbacks;
    public static RefField<IBinder> mActivityToken;
}

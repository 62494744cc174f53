/*
 * Holds a handle for getActivityClient, taking one IBinder, on
 * android.app.ClientTransactionHandler, a class outside the servertransaction package this holder
 * sits in.
 */
package ref.android.app.servertransaction;

import android.os.IBinder;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;

public class ClientTransactionHandler {
    public static Class<?> TYPE = RefClass.load(ClientTransactionHandler.class, "android.app.ClientTransactionHandler");
    @MethodParams({IBinder.class}) public static RefMethod<Object> getActivityClient;
}

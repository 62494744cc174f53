/*
 * Holds a handle for the six-parameter performReceive of android.content.IIntentReceiver, which
 * takes an Intent, an int, a String, a Bundle and two booleans.
 */
package ref.android.content;

import android.content.Intent;
import android.os.Bundle;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;

public class IIntentReceiver {
    public static Class<?> TYPE = RefClass.load(IIntentReceiver.class, "android.content.IIntentReceiver");
    @MethodParams({Intent.class, int.class, String.class, Bundle.class, boolean.class, boolean.class}) public static RefMethod<Void> performReceive;
}

/*
 * Targets the same android.content.IIntentReceiver as the IIntentReceiver holder, but gives
 * performReceive a seventh, trailing int, so the two holders describe different signatures.
 */
package ref.android.content;

import android.content.Intent;
import android.os.Bundle;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethod;

public class IIntentReceiverJB {
    public static Class<?> TYPE = RefClass.load(IIntentReceiverJB.class, "android.content.IIntentReceiver");
    @MethodParams({Intent.class, int.class, String.class, Bundle.class, boolean.class, boolean.class, int.class}) public static RefMethod<Void> performReceive;
}

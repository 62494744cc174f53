/*
 * Holds a handle for the static asInterface method of android.content.ContentProviderNative, which
 * takes one IBinder and returns an IInterface.
 */
package ref.android.content;

import android.os.IBinder;
import android.os.IInterface;

import ref.MethodParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class ContentProviderNative {
    public static Class<?> TYPE = RefClass.load(ContentProviderNative.class, "android.content.ContentProviderNative");
    @MethodParams({IBinder.class}) public static RefMethodStatic<IInterface> asInterface;
}

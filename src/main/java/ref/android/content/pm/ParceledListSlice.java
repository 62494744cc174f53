/*
 * Holds handles for android.content.pm.ParceledListSlice: a constructor declared without parameter
 * types, append, getList returning a raw List, and setLastSlice taking one boolean.
 */
package ref.android.content.pm;

import android.os.Parcelable;
import java.util.List;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class ParceledListSlice {
    public static Class<?> TYPE = RefClass.load(ParceledListSlice.class, "android.content.pm.ParceledListSlice");
    public static RefConstructor<Parcelable> ctor;
    public static RefMethod<Boolean> append;
    public static RefMethod<List> getList;
    @MethodParams({boolean.class}) public static RefMethod<Void> setLastSlice;
}

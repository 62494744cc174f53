/*
 * Targets the same android.content.pm.ParceledListSlice, but its constructor takes a List, and
 * getList is the only method beside it, with no append or setLastSlice.
 */
package ref.android.content.pm;

import android.os.Parcelable;
import java.util.List;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class ParceledListSliceJBMR2 {
    public static Class<?> TYPE = RefClass.load(ParceledListSliceJBMR2.class, "android.content.pm.ParceledListSlice");
    @MethodParams({List.class}) public static RefConstructor<Parcelable> ctor;
    public static RefMethod<List> getList;
}

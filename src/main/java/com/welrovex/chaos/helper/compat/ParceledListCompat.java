/*
 * Wraps a list in a platform slice object by reflection, and tests whether a method's declared
 * return type is exactly that slice class.
 */
package com.welrovex.chaos.helper.compat;

import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.List;

import ref.RefConstructor;
import ref.android.content.pm.ParceledListSlice;
import ref.android.content.pm.ParceledListSliceJBMR2;

public class ParceledListCompat {

    public static Object createParceledListSlice(List list) {
        RefConstructor<Parcelable> ctor = ParceledListSliceJBMR2.ctor;
        // When the list constructor is unavailable, an empty slice is built and filled item by
        // item; an item whose append throws is logged and skipped, and the slice is then marked as
        // the last one.
        if (ctor != null) {
            return ctor.newInstance(list);
        } else {
            Object parceledListSliceObj = ParceledListSlice.ctor.newInstance();
            for (Object object : list) {
                try {
                    ParceledListSlice.append.invoke(parceledListSliceObj, object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ParceledListSlice.setLastSlice.invoke(parceledListSliceObj, true);
            return parceledListSliceObj;

        }
    }

    public static boolean returnsParceledListSlice(Method method) {
        return method != null && method.getReturnType() == ParceledListSlice.TYPE;
    }
}

package com.welrovex.chaos.helper.compat;

import android.os.Bundle;
import android.os.IBinder;

public class BundleBinders {

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getBinder(key);
    }

    /**
     * A stub activity's saved state was written by plugin classes that the stub cannot read, so
     * it is dropped.
     */
    public static void clearParcelled(Bundle bundle) {
        bundle.clear();
    }
}

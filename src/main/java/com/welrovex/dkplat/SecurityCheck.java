package com.welrovex.dkplat;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.welrovex.chaos.core.ChaosRuntime;

public class SecurityCheck {
    /**
     * A host app must be signed like the manager app; one that is not is closed and goes no further (false).
     */
    public static boolean verifySignature(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        if (pm.checkSignatures(activity.getPackageName(), ChaosRuntime.PARENT_PACKAGE) != PackageManager.SIGNATURE_MATCH) {
            activity.finish();
            return false;
        }
        return true;
    }

    /** Tells the report server that this clone started its plugin. */
    public static void reportClone() {
        DeviceReporter.getInstance().report("1", null);
    }
}

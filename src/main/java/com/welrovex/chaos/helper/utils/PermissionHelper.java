/*
 * Opens the system app-details settings screen for a package from any context.
 */
package com.welrovex.chaos.helper.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionHelper {

    /** Opens the system's settings screen of the package. */
    public static void openPermissionSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // Needed when context is not an activity, because starting an activity from such a context
        // without a new task fails; failures are printed, not thrown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

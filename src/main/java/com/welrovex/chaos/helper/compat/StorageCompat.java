/*
 * Reads the storage volume paths through a reflective call on StorageManager, returning null when
 * the service or the call fails, so callers must handle null.
 */
package com.welrovex.chaos.helper.compat;

import android.content.Context;
import android.os.storage.StorageManager;

public class StorageCompat {

    public static String[] getVolumePaths(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            return (String[]) storageManager.getClass()
                    .getMethod("getVolumePaths")
                    .invoke(storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

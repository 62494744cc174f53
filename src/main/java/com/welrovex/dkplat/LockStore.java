package com.welrovex.dkplat;

import android.os.Environment;

import com.welrovex.chaos.core.ChaosRuntime;

import java.io.File;
import java.io.FileInputStream;

/**
 * Before Android M the manager app leaves a host's lock code in a file on the shared storage,
 * dkplat/lock/&lt;host package&gt;.
 */
public class LockStore {
    private static File lockFile(String packageName) {
        return new File(Environment.getExternalStorageDirectory(), "dkplat/lock/" + packageName);
    }

    public static boolean lockExists(String packageName) {
        return lockFile(packageName).exists();
    }

    public static String readLock() {
        File file = lockFile(ChaosRuntime.sHostPackageName);
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            return n <= 0 ? "" : new String(data, 0, n, "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

package com.welrovex.chaos.plugin.hook.natives;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosRuntime;

/**
 * The path redirection of the plugin's file access: with the virtual sdcard on, a path on the
 * shared storage is moved into it, as ActivityManagerStub does for shared file Uris.
 */
public class NativeHook {
    private static final String SDCARD = "/storage/emulated/0/";

    public static String getRedirectedPath(String path) {
        if (!ChaosRuntime.SDCARD_VIRTUAL || path == null || !path.startsWith(SDCARD)) {
            return path;
        }
        String virtual = VirtualDirs.getSdcardDir().getAbsolutePath();
        if (path.startsWith(virtual) || path.startsWith(SDCARD + "dk_sdcard/")) {
            return path;
        }
        return virtual + "/" + path.substring(SDCARD.length());
    }
}

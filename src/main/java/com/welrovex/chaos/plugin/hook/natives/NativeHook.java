package com.welrovex.chaos.plugin.hook.natives;

/**
 * The Java side of the native file redirection. Its native library is not part of this
 * repository, and without it a path stays as it is.
 */
public class NativeHook {

    public static String getRedirectedPath(String path) {
        return path;
    }
}

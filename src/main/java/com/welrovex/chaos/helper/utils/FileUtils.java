/*
 * Helpers for files in app storage: setting a mode, telling whether a path ends in a symbolic
 * link, copying, and deleting trees while adding up the bytes of the files removed. cleanCache
 * finds a package's data directory through the host context and walks it, emptying each cache or
 * code_cache directory and recursing into every other subdirectory. deleteRecursive does the
 * removal and supplies the byte counts.
 */
package com.welrovex.chaos.helper.utils;

import android.content.Context;
import android.system.Os;

import com.welrovex.chaos.core.ChaosCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void changeMode(String path, int mode) {
        try {
            // A failure, such as an ErrnoException from Os.chmod, is printed and not passed on to
            // the caller.
            Os.chmod(path, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSymlink(File file) throws IOException {
        // Only the parent is canonicalized, so links higher up are resolved first and only the
        // last name is tested; /a/x linking to /b/y gives /b/y against /a/x, hence true.
        File canonical = file.getParentFile() == null ? file
                : new File(file.getParentFile().getCanonicalFile(), file.getName());
        return !canonical.getCanonicalFile().equals(canonical.getAbsoluteFile());
    }

    public static void copyFile(File source, File target) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws; the target is
        // created or overwritten from its start.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Deletes a file or a whole directory tree; returns the bytes of the files removed. */
    public static long deleteRecursive(File file) {
        long size = 0;
        // listFiles gives null for a plain file or an unreadable directory, so that branch counts
        // the file's length; a directory adds only its children's sizes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += deleteRecursive(child);
            }
        } else {
            size = file.length();
        }
        // Runs after the children, because a directory must be empty to be deleted; its result is
        // ignored and does not change the returned size.
        file.delete();
        return size;
    }

    public static long deletePath(String path) {
        return deleteRecursive(new File(path));
    }

    /**
     * Empties every cache and code_cache directory in the package's data directory, the virtual
     * apps' data inside it included; returns the bytes removed.
     */
    public static long cleanCache(String packageName) {
        Context context = ChaosCore.getInstance().getContext();
        File dataDir = new File(context.getApplicationInfo().dataDir);
        // The host's own package uses its dataDir; any other package is treated as a sibling, so
        // /data/user/0/host with package p becomes /data/user/0/p.
        return cleanCacheDirs(packageName.equals(context.getPackageName()) ? dataDir : new File(dataDir.getParentFile(), packageName));
    }

    private static long cleanCacheDirs(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    continue;
                }
                // Only the contents are deleted, so the cache directories themselves remain; other
                // directories are searched at any depth.
                if (child.getName().equals("cache") || child.getName().equals("code_cache")) {
                    File[] entries = child.listFiles();
                    for (int i = 0; entries != null && i < entries.length; i++) {
                        size += deleteRecursive(entries[i]);
                    }
                } else {
                    size += cleanCacheDirs(child);
                }
            }
        }
        return size;
    }
}

/*
 * Gives each package, or each shared user id, a stable uid and keeps the mapping on disk.
 * getOrAllocateUid looks up a key, and on a miss takes the next uid and saves the whole map.
 * reload refills the map from the main file or, failing that, the backup; saveToFile copies the
 * current file to the backup before overwriting it.
 */
package com.welrovex.chaos.host.am;

import android.os.Process;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.host.pm.parser.VPackage;
import com.welrovex.chaos.plugin.hook.secondary.GooglePackages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Allocates and persists UIDs for installed packages.
 */
public class UidAllocator {

    /**
     * Key is the shared user id, else the package name, with all Google packages sharing one key.
     */
    private final HashMap<String, Integer> uidMap = new HashMap<>();

    /**
     * Starts at FIRST_APPLICATION_UID (10000), so the first uid handed out is 10001.
     */
    private int lastUid = Process.FIRST_APPLICATION_UID;

    public UidAllocator() {

    }

    /**
     * The file holds an int then a serialized map; any read or cast error returns false, and a
     * partial read may already have changed lastUid.
     */
    private boolean loadFromFile(File file) {
        if (!file.exists()) {
            return false;
        }

        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file))) {
            lastUid = inputStream.readInt();
            // Entries are added to whatever uidMap already holds; reload clears it first.
            HashMap<String, Integer> saved = (HashMap<String, Integer>) inputStream.readObject();
            uidMap.putAll(saved);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private void saveToFile() {
        // keep a backup copy of the previous list before overwriting it
        File file = VirtualDirs.getUidListFile();
        File bakFile = VirtualDirs.getUidListBackupFile();

        // The previous file is copied to the backup before being replaced, so a failed write still
        // leaves the older mapping readable.
        if (file.exists()) {
            if (bakFile.exists() && !bakFile.delete()) {
                String msg = "Warning: Unable to delete the expired file --\n " + bakFile.getPath();
            }
            try {
                FileUtils.copyFile(file, bakFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Writes lastUid first and the map second, the same order loadFromFile reads.
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file))) {
            outputStream.writeInt(lastUid);
            outputStream.writeObject(uidMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getOrAllocateUid(VPackage vp) {
        // Packages with the same shared user id get the same uid.
        String key = vp.sharedUserId;

        if (key == null) {
            key = vp.packageName;
        }

        // This overrides any shared user id, so every Google package maps to one uid.
        if (GooglePackages.isGooglePackage(vp.packageName)) {
            key = "com.google.uid.shared";
        }
        Integer uid = uidMap.get(key);
        if (uid != null) {
            return uid;
        }

        // Uids only grow; for lastUid 10003 the new key gets 10004, which is stored and saved
        // right away.
        lastUid = lastUid + 1;
        int val = lastUid;

        uidMap.put(key, val);
        saveToFile();
        return val;
    }

    /**
     * Falls back to the backup only when the main file is missing or unreadable.
     */
    public void reload() {
        uidMap.clear();
        boolean ret = loadFromFile(VirtualDirs.getUidListFile());
        if (!ret) {
            loadFromFile(VirtualDirs.getUidListBackupFile());
        }
    }
}

/*
 * Describes one hosted process: its pids, user, package set, active binder tokens, application
 * info, plugin handle, name, bitness and flags. isPrimaryProcess compares the record's bitness to
 * the current runtime. Equality and hash use processName only.
 */
package com.welrovex.chaos.host.am;

import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.IPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Record of one hosted process. Equality compares processName alone, so records with different pid
 * or vpid but the same name are equal.
 */
final class ProcessRecord extends Binder {

    public int                      pid;
    public int                      vpid;
    public int                      userId;
    /**
     * Package names loaded in this process; a HashSet ignores duplicates.
     */
    final Set<String>               pkgList = new HashSet<>();
    /**
     * Tokens currently tied to this process, with no duplicates.
     */
    public Set<IBinder>             activeTokens = new HashSet<>();
    public final ApplicationInfo    appInfo;
    public IPlugin plugin;
    public final String processName;

    /**
     * 0: 32-bit, 1: 64-bit
     */
    public int bitness;

    public int flags;

    IInterface appThread;

    /**
     * pid is not set here and stays 0 until assigned.
     */
    public ProcessRecord(ApplicationInfo appInfo, String processName, int vpid, int userId,
                         int bitness, int flags) {
        this.appInfo = appInfo;
        this.vpid = vpid;
        this.userId = userId;
        this.processName = processName;
        this.bitness = bitness;
        this.flags = flags;
    }

    /**
     * Whether the process bitness matches the current runtime.
     */
    public boolean isPrimaryProcess() {
        // True only for bitness 1 on a 64-bit runtime or bitness 0 on a 32-bit one; any other
        // value, such as 2, gives false.
        if (ChaosRuntime.is64BitProcess) {
            if (bitness == 1) {
                return true;
            }
        } else {
            if (bitness == 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps subclasses from ever comparing equal to a ProcessRecord.
        if (o == null || ProcessRecord.class != o.getClass()) return false;

        ProcessRecord that = (ProcessRecord) o;

        return processName != null ? processName.equals(that.processName) : that.processName == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null name hashes to 0, so two unnamed records collide and are equal.
        return processName != null ? processName.hashCode() : 0;
    }
}

package com.welrovex.chaos.process;

import com.welrovex.chaos.plugin.stub.StubManifest;

/**
 * From a 64-bit host, starts plugin processes of the other bitness in the 32-bit support app.
 */
public class Bit64TaskProvider {

    public static int startProcess(String hostPackage, String packageName, String processName) {
        return AssistProviderCalls.startProcess(StubManifest.STUB_CP_ASSIST_32BIT, hostPackage, packageName, processName);
    }

    public static void notifyProcessDied(int uid, int pid) {
        AssistProviderCalls.notifyProcessDied(StubManifest.STUB_CP_ASSIST_32BIT, uid, pid);
    }
}

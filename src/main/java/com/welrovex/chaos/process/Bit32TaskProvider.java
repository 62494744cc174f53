package com.welrovex.chaos.process;

import com.welrovex.chaos.plugin.stub.StubManifest;

/**
 * From a 32-bit host, starts plugin processes of the other bitness in the 64-bit support app.
 */
public class Bit32TaskProvider {

    public static int startProcess(String hostPackage, String packageName, String processName) {
        return AssistProviderCalls.startProcess(StubManifest.STUB_CP_ASSIST_64BIT, hostPackage, packageName, processName);
    }

    public static void notifyProcessDied(int uid, int pid) {
        AssistProviderCalls.notifyProcessDied(StubManifest.STUB_CP_ASSIST_64BIT, uid, pid);
    }
}

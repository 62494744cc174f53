package com.welrovex.chaos.assist.stub;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.receiver.KillSelfReceiver;

/**
 * Process start-up steps of the stub side: the virtual directories are opened to the support apps
 * before the stubs are set up, and once the hooks are in place each process listens for KILL_SELF.
 */
public class StubInitializer {

    public static void init() {
        VirtualDirs.makeDirsAccessible();
    }

    public static void start() {
        KillSelfReceiver.register(ChaosCore.getInstance().getContext());
    }
}

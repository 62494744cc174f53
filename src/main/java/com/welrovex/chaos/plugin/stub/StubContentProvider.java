/*
 * Content provider whose only call method, "initProcess", sets up the current process for a
 * plugin: it waits for core initialization, reads a process record binder, uid, pid, process name
 * and package name from the extras, configures PluginImpl, ChaosRuntime and ChaosCore with them,
 * and replies with the plugin's binder and this process's pid. Every other method name returns
 * null. The 81 nested subclasses C0 to C80 add nothing, so each is a separate provider class that
 * has exactly this behavior.
 */
package com.welrovex.chaos.plugin.stub;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Process;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.plugin.PluginImpl;

public class StubContentProvider extends SimpleContextProvider {
    final String TAG = StubContentProvider.class.getSimpleName();

    @Override
    public boolean onCreate() {

        // Does no work at creation and reports success; all setup waits for an "initProcess" call.
        return true;
    }

    private Bundle initProcess(Bundle data) {


        // Blocks the calling thread until ChaosCore's init condition opens, so setup never runs
        // before the core is ready; a null condition means no wait.
        ConditionVariable initCondition = ChaosCore.getInstance().getInitCondition();
        if (initCondition != null) {
            initCondition.block();
        }

        // Binder for the process record, read through BundleBinders and passed to
        // plugin.initProcess below.
        IBinder iProcessRecord = BundleBinders.getBinder(data, ChaosIntentKeys.EXTRA_BINDER_PROCESS_RECORD);
        // Falls back to Process.myUid() when the extras hold no uid.
        int cuid = data.getInt(ChaosIntentKeys.EXTRA_CUID, Process.myUid());
        int cpid = data.getInt(ChaosIntentKeys.EXTRA_CPID, Process.myUid());
        String cprocessName = data.getString(ChaosIntentKeys.EXTRA_PROCESS_NAME);
        String cpackageName = data.getString(ChaosIntentKeys.EXTRA_PKG_NAME);

        PluginImpl plugin = PluginImpl.get();
        // Process name, package name and user id are all set before plugin.initProcess runs.
        plugin.setPluginProcessName(cprocessName);
        ChaosRuntime.setupRuntime(cprocessName, cpackageName);
        ChaosCore.getInstance().setUserId(cuid);

        plugin.initProcess(iProcessRecord, cpid);

        Bundle res = new Bundle();
        // The reply carries the plugin's binder under EXTRA_IPLUGIN and this process's real pid.
        BundleBinders.putBinder(res, ChaosIntentKeys.EXTRA_IPLUGIN, plugin.asBinder());
        res.putInt(ChaosIntentKeys.EXTRA_PID, Process.myPid());

        return res;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // Dispatches on the method name only; arg is never read and any other name returns null.
        if ("initProcess".equals(method)) {

            return initProcess(extras);
        }

        return null;
    }

    /**
     * Empty subclass with no members; it has every behavior of StubContentProvider unchanged.
     */
    public static class C79 extends StubContentProvider {

    }

    public static class C78 extends StubContentProvider {

    }

    public static class C77 extends StubContentProvider {

    }

    public static class C76 extends StubContentProvider {

    }

    public static class C75 extends StubContentProvider {

    }

    public static class C74 extends StubContentProvider {

    }

    public static class C73 extends StubContentProvider {

    }

    public static class C72 extends StubContentProvider {

    }

    public static class C71 extends StubContentProvider {

    }

    public static class C70 extends StubContentProvider {

    }

    public static class C69 extends StubContentProvider {

    }

    public static class C68 extends StubContentProvider {

    }

    public static class C67 extends StubContentProvider {

    }

    public static class C66 extends StubContentProvider {

    }

    public static class C65 extends StubContentProvider {

    }

    public static class C64 extends StubContentProvider {

    }

    public static class C63 extends StubContentProvider {

    }

    public static class C62 extends StubContentProvider {

    }

    public static class C61 extends StubContentProvider {

    }

    public static class C60 extends StubContentProvider {

    }

    public static class C59 extends StubContentProvider {

    }

    public static class C58 extends StubContentProvider {

    }

    public static class C57 extends StubContentProvider {

    }

    public static class C56 extends StubContentProvider {

    }

    public static class C55 extends StubContentProvider {

    }

    public static class C54 extends StubContentProvider {

    }

    public static class C53 extends StubContentProvider {

    }

    public static class C52 extends StubContentProvider {

    }

    public static class C51 extends StubContentProvider {

    }

    public static class C50 extends StubContentProvider {

    }

    public static class C49 extends StubContentProvider {

    }

    public static class C48 extends StubContentProvider {

    }

    public static class C47 extends StubContentProvider {

    }

    public static class C46 extends StubContentProvider {

    }

    public static class C45 extends StubContentProvider {

    }

    public static class C44 extends StubContentProvider {

    }

    public static class C43 extends StubContentProvider {

    }

    public static class C42 extends StubContentProvider {

    }

    public static class C41 extends StubContentProvider {

    }

    public static class C40 extends StubContentProvider {

    }

    public static class C39 extends StubContentProvider {

    }

    public static class C38 extends StubContentProvider {

    }

    public static class C37 extends StubContentProvider {

    }

    public static class C36 extends StubContentProvider {

    }

    public static class C35 extends StubContentProvider {

    }

    public static class C34 extends StubContentProvider {

    }

    public static class C33 extends StubContentProvider {

    }

    public static class C32 extends StubContentProvider {

    }

    public static class C31 extends StubContentProvider {

    }

    public static class C30 extends StubContentProvider {

    }

    public static class C29 extends StubContentProvider {

    }

    public static class C28 extends StubContentProvider {

    }

    public static class C27 extends StubContentProvider {

    }

    public static class C26 extends StubContentProvider {

    }

    public static class C25 extends StubContentProvider {

    }

    public static class C24 extends StubContentProvider {

    }

    public static class C23 extends StubContentProvider {

    }

    public static class C22 extends StubContentProvider {

    }

    public static class C21 extends StubContentProvider {

    }

    public static class C20 extends StubContentProvider {

    }

    public static class C19 extends StubContentProvider {

    }

    public static class C18 extends StubContentProvider {

    }

    public static class C17 extends StubContentProvider {

    }

    public static class C16 extends StubContentProvider {

    }

    public static class C15 extends StubContentProvider {

    }

    public static class C14 extends StubContentProvider {

    }

    public static class C13 extends StubContentProvider {

    }

    public static class C12 extends StubContentProvider {

    }

    public static class C11 extends StubContentProvider {

    }

    public static class C10 extends StubContentProvider {

    }

    public static class C9 extends StubContentProvider {

    }

    public static class C8 extends StubContentProvider {

    }

    public static class C7 extends StubContentProvider {

    }

    public static class C6 extends StubContentProvider {

    }

    public static class C5 extends StubContentProvider {

    }

    public static class C4 extends StubContentProvider {

    }

    public static class C3 extends StubContentProvider {

    }

    public static class C2 extends StubContentProvider {

    }

    public static class C1 extends StubContentProvider {

    }

    public static class C0 extends StubContentProvider {

    }

    /**
     * Empty subclass like the others, declared after C0; its position in the list does not affect
     * its behavior.
     */
    public static class C80 extends StubContentProvider {

    }
}

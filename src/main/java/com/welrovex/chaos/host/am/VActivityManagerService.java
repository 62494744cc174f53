/*
 * Runs the host-side activity manager for plugin apps that run inside stub process slots. It
 * starts those processes, tracks them, and routes activity, service, provider and broadcast calls
 * to them. startProcessIfNeedLocked picks a slot and performStartProcessLocked builds a
 * ProcessRecord. That record goes as a binder to the stub's "initProcess" provider call, whose
 * reply carries the real pid and an IPlugin binder. attachClient checks that reply and registers
 * the record under both its pid and its "pkg@process" key. A death link removes the record again
 * through onProcessDead. systemReady must run first, because onCreate publishes the single
 * instance that get() returns.
 */
package com.welrovex.chaos.host.am;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.welrovex.chaos.process.Bit32TaskProvider;
import com.welrovex.chaos.process.Bit64TaskProvider;
import com.welrovex.chaos.process.collection.ProcessPidMap;
import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.constants.IntentActionPrefixes;
import com.welrovex.chaos.core.CallerIdentity;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.compat.ApplicationThreads;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.helper.utils.PermissionHelper;
import com.welrovex.chaos.helper.utils.TaskUtils;
import com.welrovex.chaos.host.IActivityManager;
import com.welrovex.chaos.host.interfaces.IProcessObserver;
import com.welrovex.chaos.host.pm.CPackageManagerService;
import com.welrovex.chaos.host.pm.VPackageRegistry;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.BadgerInfo;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.parcel.VParceledListSlice;
import com.welrovex.chaos.plugin.IPlugin;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.ProviderCall;
import com.welrovex.chaos.plugin.hook.android.am.ActivityManagerStub;
import com.welrovex.chaos.plugin.stub.StubManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Binder service behind IActivityManager. Process state lives in two maps, each guarded by its own
 * monitor. Activity bookkeeping is delegated to mMainStack. Start paths that pick slots run under
 * this object's monitor, or are called from code that holds it.
 */
public class VActivityManagerService extends IActivityManager.Stub {
    private static final String TAG = VActivityManagerService.class.getSimpleName();
    /**
     * Set only at the end of onCreate, so get() returns null until systemReady has finished.
     */
    private static final AtomicReference<VActivityManagerService> sService = new AtomicReference<>();

    /**
     * Keyed by the real OS pid taken from the stub's reply. Every read and write synchronizes on
     * the map itself. removeServiceConnection nests this lock inside the mConnections lock.
     */
    private final ProcessPidMap<ProcessRecord> mProcessPidMap = new ProcessPidMap<ProcessRecord>();
    /**
     * Keyed by getPrKey(package, resolved process name). Writers and readers must both pass the
     * name through TaskUtils.resolveProcessName, or lookups miss.
     */
    private final HashMap<String, ProcessRecord> mProcessNameMap = new HashMap<String, ProcessRecord>();
    private final ActivityStack mMainStack = new ActivityStack(this);
    /**
     * Pending-intent data keyed by its target binder, guarded by the map's monitor. A second
     * addIntentSender for the same target replaces the first.
     */
    private final Map<IBinder, IntentSenderData> mIntentSenderMap = new HashMap<IBinder, IntentSenderData>();
    /**
     * Maps an intent-sender token to the component recorded by addIntentSenderCalling. Entries
     * leave only through removeIntentSenderCalling.
     */
    Map<IBinder,ComponentName> intentSenderStartActivityMap = new HashMap<>();
    /**
     * Groups the service-connection tokens filed under one stub slot. vPid copies the record's
     * vpid, which is a slot number and not an OS pid.
     */
    private static class ConnectionRecord {
        public int vPid;
        public Set<IBinder> binders = new HashSet<IBinder>();

        public ConnectionRecord(ProcessRecord r) {
            vPid = r.vpid;
        }
    }
    private ActivityManager mActivityManager;

    /**
     * These bridge and PiP fields are plain per-instance state. They hold only the latest value
     * passed to their setters.
     */
    boolean isAutoPipEnable = false;
    /**
     * Returned by getPipTaskId only while isAutoPipEnable is true. Otherwise callers see -1.
     */
    int pipTaskId = -1;
    String bridgeSenderHostPkg;
    String bridgeSenderPluginPkg;
    IBinder bridgeToken;
    ActivityInfo bridgeActivityInfo;
    boolean isAdLock = false;
    /**
     * Keyed by stub slot. It is only touched while synchronized on itself, including inside
     * removeConnection, whose callers hold that lock.
     */
    private SparseArray<ConnectionRecord> mConnections = new SparseArray<ConnectionRecord>();
    /**
     * One unstable provider client per uid. addForegroundServiceClient acquires it and
     * releaseAndRemoveClientCache releases it.
     */
    private Map<Integer,ContentProviderClient> foregroundServiceClients = new HashMap<>();

    private String getPrKey(String pkgName, String prName) {
        return pkgName + "@" + prName;
    }

    /**
     * Scans ChaosCore's list of running processes linearly and returns the first name whose pid
     * matches, or null when none does.
     */
    private String getProcessName(int pid) {
        List<ActivityManager.RunningAppProcessInfo> appProcessList = ChaosCore.getInstance().getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : appProcessList) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Validates a freshly started stub process in three steps: the IPlugin interface, its app
     * thread, and the ProcessRecord binder it hands back. Any failure tells the task provider the
     * process died, but only when the plugin's bitness matches the host's (1 on a 64-bit host, 0
     * on a 32-bit one). It then kills the pid and returns without registering anything.
     */
    private void attachClient(final int pid, final int vpid, final IBinder pluginBinder, final PluginInfo pluginInfo) {
        //绑定 启动/拉活 pid和 IPlugin
        IPlugin plugin = IPlugin.Stub.asInterface(pluginBinder);
        if (plugin == null) {
            //cpid被挂
            if (ChaosRuntime.is64BitProcess) {
                if (pluginInfo.bitness ==1) {
                    Bit64TaskProvider.notifyProcessDied(vpid,pid);
                }
            } else {
                if (pluginInfo.bitness ==0) {
                    Bit32TaskProvider.notifyProcessDied(vpid, pid);
                }
            }
            //尝试杀死进程
            Process.killProcess(pid);
            return;
        }
        IInterface appThread = null;
        try {
            // A RemoteException leaves appThread null, so a dead or misbehaving process falls into
            // the same cleanup as a missing app thread.
            appThread = ApplicationThreads.asInterface(plugin.getAppThread());
        } catch (RemoteException e) {
        }
        if (appThread == null) {
            //cpid被挂
            if (ChaosRuntime.is64BitProcess) {
                if (pluginInfo.bitness ==1) {
                    Bit64TaskProvider.notifyProcessDied(vpid,pid);
                }
            } else {
                if (pluginInfo.bitness ==0) {
                    Bit32TaskProvider.notifyProcessDied(vpid, pid);
                }
            }
            //尝试杀死进程
            Process.killProcess(pid);

            return;
        }
        ProcessRecord processRecord = null;
        try {//IBinder 在插件端是binder ProcessRecord
            // The instanceof test passes only when the returned binder is a local Binder object of
            // this process, such as the ProcessRecord placed in the initProcess bundle. A proxy
            // for some other object is rejected.
            IBinder processBinder = plugin.getProcessRecord();
            if (processBinder instanceof ProcessRecord) {
                processRecord = (ProcessRecord) processBinder;
            }
        } catch (RemoteException e) {
        }
        if (processRecord == null) {
            //cpid被挂
            if (ChaosRuntime.is64BitProcess) {
                if (pluginInfo.bitness ==1) {
                    Bit64TaskProvider.notifyProcessDied(vpid,pid);
                }
            } else {
                if (pluginInfo.bitness ==0) {
                    Bit32TaskProvider.notifyProcessDied(vpid, pid);
                }
            }
            //尝试杀死进程
            Process.killProcess(pid);

            return;
        }

        // These fields are filled before either map insertion, so any record found through the
        // maps already carries its plugin, app thread and pid.
        processRecord.plugin = plugin;
        processRecord.appThread = appThread;
        processRecord.pid = pid;

        // Uses the same name resolution as getProcessRecordLocked and onProcessDead, so the key
        // written here is the one later lookups and removals compute.
        String processName = TaskUtils.resolveProcessName(processRecord.processName,pluginInfo.packageName);
        synchronized (mProcessNameMap) {
            mProcessNameMap.put(getPrKey(pluginInfo.packageName, processName), processRecord);
        }
        synchronized (mProcessPidMap) {
            mProcessPidMap.put(processRecord.pid, processRecord);
        }

        final ProcessRecord deathRecord = processRecord;
        try {
            // The death recipient unlinks itself first, then unregisters the record through
            // onProcessDead. If linkToDeath throws, the record stays registered and only the stack
            // trace is printed.
            pluginBinder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    pluginBinder.unlinkToDeath(this, 0);
                    onProcessDead(deathRecord);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses attachClient. It rebuilds the same "pkg@process" key from the record's app info,
     * drops the pid entry, notifies the task provider under the same bitness rule, and lets
     * mMainStack clear state tied to the process.
     */
    private void onProcessDead(ProcessRecord r) {
        synchronized (mProcessNameMap) {
            mProcessNameMap.remove(getPrKey(r.appInfo.packageName, TaskUtils.resolveProcessName(r.processName, r.appInfo.packageName)));
        }
        synchronized (mProcessPidMap) {
            mProcessPidMap.remove(r.pid);
        }
        if (ChaosRuntime.is64BitProcess) {
            if (r.bitness ==1) {
                Bit64TaskProvider.notifyProcessDied(r.vpid,r.pid);
            }
        } else {
            if (r.bitness ==0) {
                Bit32TaskProvider.notifyProcessDied(r.vpid, r.pid);
            }
        }
        mMainStack.processDied(r);
    }

    /**
     * Reads the slot number from a stub process name. With host "com.host", "com.host:p3" gives 3.
     * "com.host:p" and "com.host:px" fail to parse and give -1, and so does a null name or any
     * name without the prefix.
     */
    private int parseVPid(String processName) {
        String pluginPrefix = ChaosCore.getInstance().getHostPackageName() + ":p";
        if (processName != null && processName.startsWith(pluginPrefix)) {
            try {
                return Integer.parseInt(processName.substring(pluginPrefix.length()));
            } catch (NumberFormatException e) {
                // Ignore;
            }
        }
        return -1;
    }

    /**
     * Starts one plugin process in slot cpid. A new ProcessRecord travels as a binder in the args
     * Bundle, together with cuid, process name and package. The stub provider's "initProcess"
     * reply supplies the pid and IPlugin binder for attachClient. The record is returned even when
     * attachClient rejected it. In that case its plugin stays null, which the reuse check in
     * startProcessIfNeedLocked tests.
     */
    private ProcessRecord performStartProcessLocked(int cpid, ApplicationInfo info, String processName, PluginInfo pluginInfo, int userId) {
        Long startTime = System.currentTimeMillis();
        ProcessRecord processRecord;
        try {
            //1. new 一个ProcessRecord
            processRecord = new ProcessRecord(info, processName, cpid, info.uid,pluginInfo.bitness , userId);
            Bundle args = new Bundle();
            BundleBinders.putBinder(args, ChaosIntentKeys.EXTRA_BINDER_PROCESS_RECORD, processRecord);
            args.putInt(ChaosIntentKeys.EXTRA_CUID, pluginInfo.cuid);
            args.putString(ChaosIntentKeys.EXTRA_PROCESS_NAME, processName);
            args.putString(ChaosIntentKeys.EXTRA_PKG_NAME, info.packageName);

            //2.插件运行的前提, stub绑定成功
            if (pluginInfo.bitness == 0 && !ChaosRuntime.is64BitProcess) {
                Bit32TaskProvider.startProcess(ChaosCore.getInstance().getHostPackageName(),processRecord.appInfo.packageName,processName);
            } else if (pluginInfo.bitness == 1 && ChaosRuntime.is64BitProcess) {
                Bit64TaskProvider.startProcess(ChaosCore.getInstance().getHostPackageName(),processRecord.appInfo.packageName,processName);
            }
            //3.通过Stub绑定结果,拿到pid 和 IPlugin
            Bundle res = ProviderCall.callProviderSafe(StubManifest.getStubAuthority(cpid, pluginInfo.bitness, ChaosRuntime.is64BitProcess), "initProcess", null, args);
            // A null reply means the stub could not be reached. For a matching-bitness plugin,
            // when the stub for the other bitness is installed, a long toast is posted on the UI
            // handler and that support package's permission settings are opened. Either way no
            // record is returned.
            if (res == null) {
                //cpid被挂
                if (pluginInfo.bitness == 0 && !ChaosRuntime.is64BitProcess) {
                    if (ChaosCore.getInstance().has64BitStub()) {
                        ChaosRuntime.sUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                android.widget.Toast.makeText(ChaosCore.getInstance().getContext(), "64位插件无 自启动/受保护应用 权限，无法正常运行，请设置好权限", android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                        PermissionHelper.openPermissionSettings(ChaosCore.getInstance().getContext(), StubManifest.STUB_64BIT_SUPPORT_PKG);
                    }
                } else if (pluginInfo.bitness == 1 && ChaosRuntime.is64BitProcess && ChaosCore.getInstance().has32BitStub()) {
                    ChaosRuntime.sUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            android.widget.Toast.makeText(ChaosCore.getInstance().getContext(), "32位插件无 自启动/受保护应用 权限，无法正常运行，请设置好权限", android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                    PermissionHelper.openPermissionSettings(ChaosCore.getInstance().getContext(), StubManifest.STUB_32BIT_SUPPORT_PKG);

                }
                return null;
            }
            //4.attach
            int pid = processRecord.pid = res.getInt(ChaosIntentKeys.EXTRA_PID);
            IBinder ipluginBinder = BundleBinders.getBinder(res, ChaosIntentKeys.EXTRA_IPLUGIN);

            attachClient(pid, cpid, ipluginBinder, pluginInfo);

        } finally {
            Long processRunTime = System.currentTimeMillis() - startTime;

        }
        return processRecord;
    }

    public static VActivityManagerService get() {
        return sService.get();
    }

    /**
     * Only the cuid == -1 path does work; any other cuid returns null. It reuses a live record,
     * otherwise picks a slot and starts the process. A matching-bitness plugin gets its slot from
     * the task provider. A mismatched one gets the lowest free local slot. For example, on a
     * 64-bit host a plugin with bitness 0 goes to queryFreeStubProcessLocked.
     */
    ProcessRecord startProcessIfNeedLocked(String processName, String pkg, int cuid, int userId) {
        PluginInfo pluginInfo = VPackageRegistry.getPluginInfo(pkg);
        ApplicationInfo info = CPackageManagerService.get().getApplicationInfo(pkg, 0);

        if (pluginInfo == null || info == null) {
            return null;
        }

        int cpid = cuid;

        if (cpid == -1) {
            // Looks up with the resolved name that attachClient stored under, so a running process
            // is found however the caller spelled its default name.
            ProcessRecord r = getProcessRecordLocked(pkg, TaskUtils.resolveProcessName(processName, pkg));
            //复用插件进程
            if (r != null && r.plugin != null)  {
                // A reused record with no user yet (-1) takes the current caller's user id. A
                // record that already has a user keeps it.
                if (r.userId == -1) {
                    r.userId = userId;
                }
                return r;
            }
            // When the local pool below has no free slot, every plugin process is killed first so a
            // slot can be reused.
            if (pluginInfo.bitness != (ChaosRuntime.is64BitProcess ? 1 : 0) && get().getFreeStubCount() < 1) {
                killAllApps();
            }
            if (!ChaosRuntime.is64BitProcess) {
                if (pluginInfo.bitness == 0) {
                    // For ChaosRuntime.PLUGIN_PACKAGE, or when the other-bitness stub is missing,
                    // only a tip activity is started. cpid stays -1 and the method returns null
                    // below.
                    if (ChaosRuntime.PLUGIN_PACKAGE.equals(pluginInfo.packageName)) {
                        ActivityManagerStub.startTipFixPluginActivity(pluginInfo);
                    } else if (ChaosCore.getInstance().has64BitStub()) {
                        try {
                            // Exceptions from the task provider are printed and leave cpid at -1,
                            // which ends in a null return.
                            cpid = Bit32TaskProvider.startProcess(ChaosCore.getInstance().getHostPackageName(),pluginInfo.packageName,processName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ActivityManagerStub.startTipInstallPluginActivity(pluginInfo);
                    }
                } else {
                    //使用本地进程池
                    cpid = queryFreeStubProcessLocked(false);
                }
            } else {
                if (pluginInfo.bitness == 1) {
                    if (ChaosRuntime.PLUGIN_PACKAGE.equals(pluginInfo.packageName)) {
                        ActivityManagerStub.startTipFixPluginActivity(pluginInfo);
                    } else if (ChaosCore.getInstance().has32BitStub()) {
                        try {
                            cpid = Bit64TaskProvider.startProcess(ChaosCore.getInstance().getHostPackageName(),pluginInfo.packageName,processName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ActivityManagerStub.startTipInstallPluginActivity(pluginInfo);
                    }
                } else {//使用本地进程池
                    cpid = queryFreeStubProcessLocked(false);
                }
            }

            // Reached with -1 when the pool is full, the task provider failed, or a tip activity
            // was shown instead of starting anything.
            if (cpid == -1) {
                return null;
            }
            ProcessRecord started = performStartProcessLocked(cpid, info, processName, pluginInfo, userId);
            if (started != null) {
                // pkgList holds package names. getProcessPkgList and killAppByPkg read
                // it as the list of packages in this process.
                started.pkgList.add(info.packageName);
            }
            return started;
        }

        return null;
    }

    /**
     * Returns the stub slot (r.vpid) of the process. The special results are -4 for the host
     * package, -2 when it is not running and create is false, and -1 when starting failed.
     */
    public int getProcessVPid(String pkg, String processName, boolean create) {
        // Name resolution happens before the host check so the same target name serves both the
        // lookup and the start.
        String targetProcess = TaskUtils.resolveProcessName(processName, pkg);
        // The host package never gets a plugin process. It is answered with -4 before any lookup
        // or start.
        if (TextUtils.equals(ChaosCore.getInstance().getHostPackageName(),pkg)) {
            return -4;
        }
        ProcessRecord r = getProcessRecordLocked(pkg, targetProcess);
        //双开应用找不到pid,而且不是启动的
        if (r == null && !create) {
            return -2;
        }
        if (r == null) {
            r = startProcessIfNeedLocked(processName, pkg, -1, CallerIdentity.getCallingUserId());
        }
        // Returns the slot, not the OS pid. A record started in slot 3 returns 3 whatever pid the
        // stub reported.
        return r != null ? r.vpid : -1;
    }

    /********************* Process end ***********************************/
    public ProcessRecord findProcessLocked(int pid) {
        synchronized (mProcessPidMap) {
            return mProcessPidMap.get(pid);
        }
    }

    /**
     * Linear scan comparing binder identity through asBinder. Records in the name map always have
     * a plugin, since attachClient sets it before inserting.
     */
    private ProcessRecord getProcessRecordLocked(IPlugin plugin) {
        if (plugin == null) {
            return null;
        }
        synchronized (mProcessNameMap) {
            for (ProcessRecord r : mProcessNameMap.values()) {
                if (r.plugin.asBinder() == plugin.asBinder()) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Callers must pass an already resolved process name. This method does no resolution of its
     * own.
     */
    private ProcessRecord getProcessRecordLocked(String pkg, String processName) {
        synchronized (mProcessNameMap) {
            return mProcessNameMap.get(getPrKey(pkg, processName));
        }
    }

    /**
     * Returns the lowest slot in [0, count) not used by a record whose vpid equals the slot and
     * whose isPrimaryProcess() equals proxy, or -1 when every slot is in use. For example, with
     * slots 0 and 2 taken, it returns 1.
     */
    private int queryFreeStubProcessLocked(boolean proxy) {
        synchronized (mProcessPidMap) {
            boolean found;
            // The proxy flag chooses between the two pool sizes and, below, which records count as
            // occupying a slot.
            int stubProcessCount = proxy ? StubManifest.STUB_COUNT_PROXY : StubManifest.STUB_COUNT;
            for (int cpid = 0; cpid < stubProcessCount; cpid++) {
                found = false;
                int N = mProcessPidMap.size();
                // For each candidate slot every record is scanned, so the cost is slots times
                // records. The first slot with no matching record wins.
                while (N-- > 0) {
                    ProcessRecord r = mProcessPidMap.valueAt(N);
                    if (r.vpid == cpid && r.isPrimaryProcess() == proxy) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return cpid;
                }
            }
            return -1;
        }
    }

    /**
     * Strips the token from every connection record. Records left empty are removed, and i and N
     * step back so the element shifted into index i is still checked. With records at 0, 1 and 2,
     * emptying record 0 removes it and the loop then checks the former record 1 at index 0.
     * Callers must hold the mConnections lock.
     */
    private void removeConnection(IBinder token) {
        int N = mConnections.size();
        for (int i = 0; i < N; i++) {
            ConnectionRecord r = mConnections.valueAt(i);
            r.binders.remove(token);
            if (r.binders.size() == 0) {
                mConnections.removeAt(i);
                --i;
                --N;
            }
        }
    }

    /*********************** IPC service ****************************/
    @Override
    public IBinder acquireProviderClient(ProviderInfo info) {
        String processName = info.processName;
        ProcessRecord r = null;
        synchronized (this) {
            r = startProcessIfNeedLocked(processName, info.packageName, -1, CallerIdentity.getCallingUserId());
        }
        if (r != null) {
            IInterface plugin = r.plugin;
            if (plugin != null && plugin.asBinder().isBinderAlive()) {
                try {
                    return r.plugin.acquireProviderClient(info);
                } catch (RemoteException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void addForegroundServiceClient(int uid) {
        releaseAndRemoveClientCache(uid);
        if (foregroundServiceClients.get(uid) == null) {//前台服务添加
            Uri uri = Uri.parse(StubManifest.getStubAuthority(uid));
            try {
                ContentProviderClient c = ChaosCore.getInstance().getContext().getContentResolver().acquireUnstableContentProviderClient(uri);
                foregroundServiceClients.put(uid, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addIntentSender(IntentSenderData data) {
        if (data == null || data.target == null) {
            return;
        }
        synchronized (mIntentSenderMap) {
            mIntentSenderMap.put(data.target, data);
        }
    }

    @Override
    public void addIntentSenderCalling(IBinder token, ComponentName componentName) {
        intentSenderStartActivityMap.put(token, componentName);
    }

    @Override
    public void addServiceConnection(IPlugin plugin, IBinder token, int tVPid, ComponentName component) {
        synchronized (mConnections) {
            ConnectionRecord connectionRecord = mConnections.get(tVPid);
            ProcessRecord processRecord = getProcessRecordLocked(plugin);
            if (processRecord != null && processRecord.plugin != null) {
                try {
                    processRecord.plugin.addServiceConnection(plugin, token, component);
                    if (connectionRecord == null) {
                        connectionRecord = new ConnectionRecord(processRecord);
                        mConnections.put(processRecord.vpid, connectionRecord);
                    }
                    connectionRecord.binders.add(token);
                    processRecord.activeTokens.add(token);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds a copy of the intent from the host context with BIND_AUTO_CREATE under the given user
     * id.
     */
    public boolean bindServiceAsUser(Intent service, ServiceConnection conn, int userId) {
        Intent proxyIntent = new Intent(service);
        return ChaosCore.getInstance().getContext().bindServiceAsUser(proxyIntent, conn, Context.BIND_AUTO_CREATE, new UserHandle(userId));
    }

    @Override
    public boolean broadcastFinish(IBinder token) {
        synchronized (mProcessPidMap) {
            int N = mProcessPidMap.size();
            for (int i = 0; i < N; i++) {
                ProcessRecord record = mProcessPidMap.valueAt(i);
                try {
                    if (record.plugin == null || !record.plugin.asBinder().isBinderAlive()) {
                        continue;
                    }
                    if (record.plugin.finishReceiver(token)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    @Override
    public int checkPermission(String permission, int pid, int uid, String vPackageName) {
        return CPackageManagerService.get().checkUidPermission(permission, uid, vPackageName);
    }

    @Override
    public void dump() {
    }

    public ActivityRecord findActivityRecord(IBinder token) {
        return mMainStack.findActivityRecord(token);
    }

    @Override
    public ComponentName getActivityClassForToken(IBinder token) {
        return mMainStack.getActivityClassForToken(token);
    }

    @Override
    public int getActivityThemeId(IBinder token) {
        ActivityRecord record = mMainStack.findActivityRecord(token);
        if (record != null) {
            return record.theme;
        }
        return -1;
    }

    @Override
    public boolean getAdLock() {
        return isAdLock;
    }

    @Override
    public String getAppProcessName(int pid) {
        synchronized (mProcessPidMap) {
            ProcessRecord processRecord = mProcessPidMap.get(pid);
            if (processRecord != null) {
                return processRecord.processName;
            }
            return null;
        }
    }

    @Override
    public String getBridgeSenderHostPkg() {
        return bridgeSenderHostPkg;
    }

    @Override
    public String getBridgeSenderPluginPkg() {
        return bridgeSenderPluginPkg;
    }

    @Override
    public int getCPid(String packageName, String processName, boolean create) {
        return getProcessVPid(packageName, processName, create);
    }

    @Override
    public ComponentName getCallingActivity(IBinder token) {
        return mMainStack.getCallingActivity(token);
    }

    public ComponentName getCallingComponentNameByIntentSender(IBinder token) {
        // The null guard matters because HashMap accepts a null key.
        if(token != null){
            return intentSenderStartActivityMap.get(token);
        }
        return null;
    }

    @Override
    public String getCallingPackage(IBinder token) {
        return mMainStack.getCallingPackage(token);
    }

    @Override
    public int getFreeStubCount() {
        return StubManifest.STUB_COUNT - mProcessPidMap.size();
    }

    @Override
    public String getInitialPackage(int pid) {
        // Returns the package the process was started for, which is the record's app info package.
        synchronized (mProcessPidMap) {
            ProcessRecord processRecord = mProcessPidMap.get(pid);
            if (processRecord != null) {
                return processRecord.appInfo.packageName;
            }
            return null;
        }
    }

    @Override
    public IntentSenderData getIntentSender(IBinder token) {
        if (token != null) {
            synchronized (mIntentSenderMap) {
                return mIntentSenderMap.get(token);
            }
        }
        return null;
    }

    @Override
    public String getPackageForToken(IBinder token) {
        return mMainStack.getPackageForToken(token);
    }

    @Override
    public int getPipTaskId() {
        // Returns -1 while auto PiP is off, even when a task id was stored.
        if (isAutoPipEnable) {
            return pipTaskId;
        }
        return -1;
    }

    @Override
    public List<String> getProcessPkgList(int pid) {
        synchronized (mProcessPidMap) {
            ProcessRecord processRecord = mProcessPidMap.get(pid);
            if (processRecord != null) {
                return new ArrayList<>(processRecord.pkgList);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public VParceledListSlice getRunningServices(int maxNum) {
        List<RunningServiceInfo> runningServices = mActivityManager.getRunningServices(maxNum);
        if (runningServices == null) {
            runningServices = new ArrayList<>();
        }
        Iterator<RunningServiceInfo> itInlineRunnings = runningServices.iterator();
        while (itInlineRunnings.hasNext()) {
            RunningServiceInfo inline = itInlineRunnings.next();

            // Entries are kept unless they belong to this uid and their class name parses to a
            // stub slot (a value of 0 or more).
            if (inline.uid != Process.myUid()
                    || StubManifest.parseVpidByStubServiceName(inline.service.getClassName()) < 0) {
                continue;
            }
            itInlineRunnings.remove();
        }
        HashMap<String, ProcessRecord> tmpProcessNameMap;
        synchronized (mProcessNameMap) {
            tmpProcessNameMap = new HashMap<>(mProcessNameMap);
        }
        for (ProcessRecord pr : tmpProcessNameMap.values()) {
            try {
                List<ActivityManager.RunningServiceInfo> pluginRunnings = pr.plugin.allRunningServices();
                runningServices.addAll(pluginRunnings);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return new VParceledListSlice<>(runningServices);
    }

    /**
     * Returns null for a null intent or when ChaosCore cannot resolve it.
     */
    private static ServiceInfo resolveServiceInfo(Intent intent) {
        if (intent != null) {
            ServiceInfo serviceInfo = ChaosCore.getInstance().resolveServiceInfo(intent);
            if (serviceInfo != null) {
                return serviceInfo;
            }
        }
        return null;
    }

    @Override
    public int getSystemPid() {
        return ChaosCore.getInstance().getUid();
    }

    @Override
    public int getTaskForActivity(IBinder activityToken) {
        return mMainStack.getTaskForActivity(activityToken);
    }

    @Override
    public AppTaskInfo getTaskInfo(int taskId) {
        return mMainStack.getTaskInfo(taskId);
    }

    @Override
    public int getUidByPid(int pid) {
        boolean real = false;
        if (pid == 0) {
            pid = CallerIdentity.getCallingPid();
            real = true;
        }
        int uid = Process.myUid();
        ProcessRecord processRecord = findProcessLocked(pid);
        if (processRecord != null) {
            return real ? processRecord.userId : processRecord.appInfo.uid;
        }
        return uid;
    }

    @Override
    public void handleApplicationCrash() {
    }

    @Override
    public int initProcess(String packageName, String processName) {
        synchronized (this) {

            int userId = CallerIdentity.getCallingUserId();

            ProcessRecord processRecord = startProcessIfNeedLocked(processName, packageName, -1, userId);
            int vpid = -1;
            if (processRecord != null) {
                vpid = processRecord.vpid;
            }
            return vpid;
        }
    }

    @Override
    public boolean isAppPid(int pid) {
        ProcessRecord processRecord = findProcessLocked(pid);
        return processRecord != null;
    }

    @Override
    public boolean isAutoPipEnable() {
        return isAutoPipEnable;
    }

    @Override
    public boolean isPluginMainProcessRunning(String packageName) {
        synchronized (mProcessPidMap) {
            int N = mProcessPidMap.size();
            while (N-- > 0) {
                ProcessRecord r = mProcessPidMap.valueAt(N);
                if (r.appInfo.packageName.equals(packageName) && r.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isPluginProcess(String processName) {
        return parseVPid(processName) != -1;
    }

    @Override
    public boolean isPluginRunning(String packageName) {
        synchronized (mProcessPidMap) {
            int N = mProcessPidMap.size();
            while (N-- > 0) {
                ProcessRecord r = mProcessPidMap.valueAt(N);
                if (r.appInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isSelfTask(int taskId) {
        return mMainStack.getTaskInfo(taskId) != null;
    }

    @Override
    public void killAllApps() {
        synchronized (mProcessPidMap) {
            int N = mProcessPidMap.size();
            for (int i = 0; i < N; i++) {
                ProcessRecord r = mProcessPidMap.valueAt(i);
                try {
                    mMainStack.processDied(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Process.killProcess(r.pid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mProcessPidMap.clear();
            mProcessNameMap.clear();
        }
    }

    @Override
    public void killAppByPkg(String pkg) {
        synchronized (mProcessNameMap) {
            for (ProcessRecord r : mProcessNameMap.values()) {
                if (r.pkgList.contains(pkg)) {
                    Process.killProcess(r.pid);
                }
            }
        }
    }

    @Override
    public void notifyBadgerChange(BadgerInfo info) {
        Intent badger = new Intent(ChaosIntentKeys.ACTION_BADGER_CHANGE);
        badger.putExtra("packageName", info.packageName);
        badger.putExtra("badgerCount", info.badgeCount);
        ChaosCore.getInstance().getContext().sendBroadcast(badger);
    }

    @Override
    public void onActivityCreated(ComponentName component, ComponentName caller, IBinder token, Intent intent, String affinity, int taskId, int launchMode,
                                  int flags, IBinder resultTo, int theme) {
        ProcessRecord r = findProcessLocked(Binder.getCallingPid());
        if (r != null) {
            mMainStack.onActivityCreated(r, component, caller, token, intent, affinity, taskId, launchMode, flags, resultTo, theme);
        }
    }

    @Override
    public boolean onActivityDestroyed(IBinder token) {
        removeIntentSender(token);
        return mMainStack.onActivityDestroyed(token) != null;
    }

    @Override
    public void onActivityFinish(IBinder token) {
        mMainStack.onActivityFinish(token);
    }

    @Override
    public void onActivityResumed(IBinder token) {
        mMainStack.onActivityResumed(token);
    }

    /**
     * Creates the single instance. It becomes reachable through get() only once onCreate has
     * finished.
     */
    public static void systemReady(Context context) {
        (new VActivityManagerService()).onCreate(context);
    }

    /**
     * Order matters: AttributeCache and mActivityManager are set up before publishing. If the
     * host's own package info cannot be read, it throws and get() stays null.
     */
    public void onCreate(Context context) {
        AttributeCache.init(context);
        mActivityManager = (ActivityManager) ChaosCore.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        PackageInfo packageInfo = null;
        PackageManager mgr = context.getPackageManager();
        try {
            packageInfo = mgr.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA |
                    PackageManager.GET_PROVIDERS | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            throw new RuntimeException("Unable to found PackageInfo : " + context.getPackageName());
        }
        sService.set(this);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void preMakeApplication(String packageName, String processName) {
        PluginInfo pluginInfo = VPackageRegistry.getPluginInfo(packageName);
        ApplicationInfo appInfo = CPackageManagerService.get().getApplicationInfo(packageName, 0);
        if (pluginInfo == null || appInfo == null) {
            return;
        }

        int cpid = queryFreeStubProcessLocked(false);
        String authority = StubManifest.getStubAuthority(cpid, pluginInfo.bitness, ChaosRuntime.is64BitProcess);
        ProcessRecord record = new ProcessRecord(appInfo, processName, cpid, appInfo.uid,pluginInfo.bitness , Binder.getCallingUid());

        Bundle args = new Bundle();
        BundleBinders.putBinder(args, ChaosIntentKeys.EXTRA_BINDER_PROCESS_RECORD, record);
        args.putInt(ChaosIntentKeys.EXTRA_CUID, pluginInfo.cuid);
        args.putInt(ChaosIntentKeys.EXTRA_CPID, cpid);
        Bundle res = ProviderCall.callProviderSafe(authority, "initProcess", null, args);
        // No answer (or no free slot, whose authority nothing serves): nothing is attached.
        if (res == null) {
            return;
        }
        int pid = record.pid = res.getInt(ChaosIntentKeys.EXTRA_PID);
        IBinder ipluginBinder = BundleBinders.getBinder(res, ChaosIntentKeys.EXTRA_IPLUGIN);

        attachClient(pid, cpid, ipluginBinder, pluginInfo);
        // The package is added to pkgList even when attachClient rejected the process.
        // preBindApplication only runs when a plugin was attached.
        record.pkgList.add(appInfo.packageName);
        if (record.plugin != null) {
            try {
                record.plugin.preBindApplication(packageName, processName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processRestarted(String packageName, String processName) {
        if (findProcessLocked(Binder.getCallingPid()) == null) {
            synchronized (this) {
                try {
                    startProcessIfNeedLocked(processName, packageName, -1, CallerIdentity.getCallingUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void registerProcessObserver(IProcessObserver observer) {
    }

    /**
     * Releases before removing. If release throws, the entry stays in the map and the exception is
     * only printed.
     */
    public void releaseAndRemoveClientCache(int uid) {
        try {
            ContentProviderClient c = foregroundServiceClients.get(uid);
            if (c != null) {
                c.release();//释放
                foregroundServiceClients.remove(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeForegroundServiceClient(int uid) {
        releaseAndRemoveClientCache(uid);
    }

    @Override
    public void removeIntentSender(IBinder intentSenderBinder) {
        if (intentSenderBinder != null) {
            synchronized (mIntentSenderMap) {
                mIntentSenderMap.remove(intentSenderBinder);
            }
        }
    }

    public void removeIntentSenderCalling(IBinder token) {
        if(token != null){
            intentSenderStartActivityMap.remove(token);
        }
    }

    @Override
    public void removeServiceConnection(IPlugin plugin, IBinder token) {
        synchronized (mConnections) {
            for (int i = 0; i < mConnections.size(); i++) {
                ConnectionRecord connectionRecord = mConnections.valueAt(i);
                if (connectionRecord.binders.contains(token)) {
                    int tVPid = connectionRecord.vPid;
                    ProcessRecord processRecord = null;
                    // vPid is the slot (r.vpid) that addServiceConnection keys by, not a pid.
                    synchronized (mProcessPidMap) {
                        for (int j = 0; j < mProcessPidMap.size() && processRecord == null; j++) {
                            if (mProcessPidMap.valueAt(j).vpid == tVPid) {
                                processRecord = mProcessPidMap.valueAt(j);
                            }
                        }
                    }
                    if (processRecord != null) {
                        try {
                            processRecord.plugin.removeServiceConnection(plugin, token);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The caller's record is looked up outside the mConnections lock, because
        // getProcessRecordLocked takes the name-map lock itself.
        ProcessRecord consumer = getProcessRecordLocked(plugin);
        synchronized (mConnections) {
            if (consumer != null) {
                consumer.activeTokens.remove(token);
            }
            removeConnection(token);
        }
    }

    public void sendBroadcast(Intent intent) {
        // Changes the caller's Intent in place by prefixing its action, then sends it from the
        // host context.
        IntentActionPrefixes.addPrefixToIntentAction(intent);
        ChaosCore.getInstance().getContext().sendBroadcast(intent);
    }

    public void sendBroadcastAsUser(Intent intent) {
    }

    @Override
    public void setAdLock(boolean isLock) {
        isAdLock = isLock;
    }

    @Override
    public void setAutoPipEnable(boolean enable) {
        isAutoPipEnable = enable;
    }

    @Override
    public void setBridgeSenderPackage(IBinder token, ActivityInfo intentActivityInfo, String pkg, String senderPluginPkg) {
        bridgeToken = token;
        bridgeActivityInfo = intentActivityInfo;
        bridgeSenderHostPkg = pkg;
        bridgeSenderPluginPkg = senderPluginPkg;
    }

    @Override
    public void setPipTaskId(int taskId) {
        pipTaskId = taskId;
    }

    @Override
    public void starAppDelay(final String pkg, int delay) {
        ChaosRuntime.sUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityManagerProxy.getInstance().startActivityByIntent(ChaosCore.getInstance().getContext().getPackageManager().getLaunchIntentForPackage(pkg));
            }
        }, delay);
    }

    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder token, Bundle options) {
        synchronized (this) {
            ActivityInfo[] infos = new ActivityInfo[intents.length];
            for (int i = 0; i < intents.length; i++) {
                infos[i] = ChaosCore.getInstance().resolveActivityInfo(intents[i]);
            }
            int userId = CallerIdentity.getCallingUserId();
            return mMainStack.startActivities(intents, infos, resolvedTypes, token, options, userId);
        }
    }

    @Override
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode) {
        synchronized (this) {
            int userId = CallerIdentity.getCallingUserId();
            return mMainStack.startActivity(intent, info, resultTo, options, resultWho, requestCode, userId);
        }
    }

    @Override
    public void startService(Intent proxyIntent) {
        startService(null, proxyIntent);
    }

    @Override
    public boolean stopService(String callingPkg, ComponentName component, int userId) {
        ProcessRecord r;
        synchronized (mProcessNameMap) {
            r = getProcessRecordLocked(component.getPackageName(), callingPkg);
        }
        if (r != null) {
            try {
                return r.plugin.stopService(component, userId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A missing ServiceInfo is resolved through the package manager service, and the call returns
     * quietly if that fails. getProcessVPid with create true starts the service's process when
     * needed, and its result, special codes included, picks the stub service intent. Any error
     * from startService is swallowed.
     */
    public void startService(ServiceInfo serviceInfo, Intent proxyIntent) {
        ServiceInfo info = serviceInfo;
        if (info == null) {
            ResolveInfo resolveInfo = CPackageManagerService.get().resolveService(proxyIntent, null, 0);
            if (resolveInfo != null) {
                info = resolveInfo.serviceInfo;
            }
            if (info == null) {
                return;
            }
        }
        int cpid = getProcessVPid(info.packageName, info.processName, true);
        Intent stubServiceIntent = StubIntents.createStubServiceIntent(cpid, proxyIntent, info);
        if(stubServiceIntent != null){
            try{
                ChaosCore.getInstance().getContext().startService(stubServiceIntent);
            }catch (Exception e){
            }
        }
    }
}

/*
 * Declares the binder interface through which callers reach the host's activity manager, together
 * with its Stub and Proxy. A holder of an IBinder goes through Stub.asInterface: within the same
 * process it gets the implementing object and calls it directly, and across processes it gets a
 * Proxy. The Proxy writes the interface token and each argument into a Parcel and sends it under a
 * transaction code. On the receiving side Stub.onTransact checks the token, reads the arguments
 * back in the same order, calls the matching abstract method and writes the result into the reply.
 * The two ends share only DESCRIPTOR and the TRANSACTION_ codes, so both must be built from this
 * same file.
 */
package com.welrovex.chaos.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.host.interfaces.IProcessObserver;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.BadgerInfo;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.VParceledListSlice;
import com.welrovex.chaos.plugin.IPlugin;

import java.util.List;

/**
 * The host's activity manager: processes, activities, services, intent senders and tasks of the plugins.
 */
public interface IActivityManager extends IInterface {
    /**
     * Every method can throw RemoteException, which the Proxy raises when the transaction fails or
     * when the remote side reported an exception; this one returns a binder that travels as a
     * strong binder and may be null.
     */
    IBinder acquireProviderClient(ProviderInfo info) throws RemoteException;
    void addForegroundServiceClient(int uid) throws RemoteException;
    void addIntentSender(IntentSenderData data) throws RemoteException;
    void addIntentSenderCalling(IBinder token, ComponentName componentName) throws RemoteException;
    /**
     * plugin crosses as its binder and is wrapped back into an IPlugin on the receiving side;
     * tVPid travels as an int between the token and the optional component.
     */
    void addServiceConnection(IPlugin plugin, IBinder token, int tVPid, ComponentName component) throws RemoteException;
    boolean broadcastFinish(IBinder token) throws RemoteException;
    /**
     * permission and vPackageName travel as strings that may be null, pid and uid as ints; the int
     * result comes back exactly as the implementation returned it.
     */
    int checkPermission(String permission, int pid, int uid, String vPackageName) throws RemoteException;
    void dump() throws RemoteException;
    ComponentName getActivityClassForToken(IBinder token) throws RemoteException;
    int getActivityThemeId(IBinder token) throws RemoteException;
    boolean getAdLock() throws RemoteException;
    String getAppProcessName(int pid) throws RemoteException;
    String getBridgeSenderHostPkg() throws RemoteException;
    String getBridgeSenderPluginPkg() throws RemoteException;
    /**
     * create travels as int 1 or 0, and the receiving side treats any nonzero value as true.
     */
    int getCPid(String packageName, String processName, boolean create) throws RemoteException;
    ComponentName getCallingActivity(IBinder token) throws RemoteException;
    String getCallingPackage(IBinder token) throws RemoteException;
    int getFreeStubCount() throws RemoteException;
    String getInitialPackage(int pid) throws RemoteException;
    IntentSenderData getIntentSender(IBinder token) throws RemoteException;
    String getPackageForToken(IBinder token) throws RemoteException;
    int getPipTaskId() throws RemoteException;
    /**
     * Sent as a string list, so a null list arrives as null rather than as an empty list.
     */
    List<String> getProcessPkgList(int pid) throws RemoteException;
    /**
     * maxNum is only forwarded; a null slice result is marked by a single int 0 in the reply.
     */
    VParceledListSlice getRunningServices(int maxNum) throws RemoteException;
    int getSystemPid() throws RemoteException;
    int getTaskForActivity(IBinder activityToken) throws RemoteException;
    AppTaskInfo getTaskInfo(int taskId) throws RemoteException;
    int getUidByPid(int pid) throws RemoteException;
    void handleApplicationCrash() throws RemoteException;
    /**
     * Both names are strings that may be null; the result is a plain int with no encoding around
     * it.
     */
    int initProcess(String packageName, String processName) throws RemoteException;
    boolean isAppPid(int pid) throws RemoteException;
    boolean isAutoPipEnable() throws RemoteException;
    boolean isPluginMainProcessRunning(String packageName) throws RemoteException;
    boolean isPluginProcess(String processName) throws RemoteException;
    boolean isPluginRunning(String packageName) throws RemoteException;
    boolean isSelfTask(int taskId) throws RemoteException;
    void killAllApps() throws RemoteException;
    void killAppByPkg(String pkg) throws RemoteException;
    void notifyBadgerChange(BadgerInfo info) throws RemoteException;
    /**
     * Ten arguments, written and read in exactly this order: three nullable Parcelables, two
     * binders, four ints and one string.
     */
    void onActivityCreated(ComponentName component, ComponentName caller, IBinder token, Intent intent, String affinity, int taskId, int launchMode, int flags, IBinder resultTo, int theme) throws RemoteException;
    boolean onActivityDestroyed(IBinder token) throws RemoteException;
    void onActivityFinish(IBinder token) throws RemoteException;
    void onActivityResumed(IBinder token) throws RemoteException;
    void preMakeApplication(String packageName, String processName) throws RemoteException;
    void processRestarted(String packageName, String processName) throws RemoteException;
    /**
     * The observer crosses as its binder, so the receiving side gets an interface object that
     * wraps that binder.
     */
    void registerProcessObserver(IProcessObserver observer) throws RemoteException;
    void removeForegroundServiceClient(int uid) throws RemoteException;
    void removeIntentSender(IBinder intentSenderBinder) throws RemoteException;
    void removeServiceConnection(IPlugin plugin, IBinder token) throws RemoteException;
    void setAdLock(boolean isLock) throws RemoteException;
    void setAutoPipEnable(boolean enable) throws RemoteException;
    /**
     * intentActivityInfo is the only Parcelable here and may be null; the two package strings
     * follow it on the wire.
     */
    void setBridgeSenderPackage(IBinder token, ActivityInfo intentActivityInfo, String pkg, String senderPluginPkg) throws RemoteException;
    void setPipTaskId(int taskId) throws RemoteException;
    void starAppDelay(String pkg, int delay) throws RemoteException;
    /**
     * Both arrays travel whole and either may be null; each Intent in the array may itself be
     * null.
     */
    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder token, Bundle options) throws RemoteException;
    /**
     * resultTo is the only binder argument; requestCode is the last value written and the last one
     * read.
     */
    int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode) throws RemoteException;
    void startService(Intent proxyIntent) throws RemoteException;
    /**
     * component is optional, and userId follows it on the wire whether or not a component was
     * sent.
     */
    boolean stopService(String callingPkg, ComponentName component, int userId) throws RemoteException;

    abstract class Stub extends Binder implements IActivityManager {
        /**
         * Written first by every Proxy call and checked by every Stub case; if two builds disagree
         * on it, every call between them fails in enforceInterface.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IActivityManager";
        /**
         * The codes run from 1 to 58 and follow the method names sorted character by character,
         * capitals before lower case, which is why getCPid precedes getCallingActivity. Proxy and
         * Stub must agree on each code, so inserting a method in the middle renumbers every later
         * code and both ends need the same build. Code 1 equals Binder's FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_acquireProviderClient = 1;
        static final int TRANSACTION_addForegroundServiceClient = 2;
        static final int TRANSACTION_addIntentSender = 3;
        static final int TRANSACTION_addIntentSenderCalling = 4;
        static final int TRANSACTION_addServiceConnection = 5;
        static final int TRANSACTION_broadcastFinish = 6;
        static final int TRANSACTION_checkPermission = 7;
        static final int TRANSACTION_dump = 8;
        static final int TRANSACTION_getActivityClassForToken = 9;
        static final int TRANSACTION_getActivityThemeId = 10;
        static final int TRANSACTION_getAdLock = 11;
        static final int TRANSACTION_getAppProcessName = 12;
        static final int TRANSACTION_getBridgeSenderHostPkg = 13;
        static final int TRANSACTION_getBridgeSenderPluginPkg = 14;
        static final int TRANSACTION_getCPid = 15;
        static final int TRANSACTION_getCallingActivity = 16;
        static final int TRANSACTION_getCallingPackage = 17;
        static final int TRANSACTION_getFreeStubCount = 18;
        static final int TRANSACTION_getInitialPackage = 19;
        static final int TRANSACTION_getIntentSender = 20;
        static final int TRANSACTION_getPackageForToken = 21;
        static final int TRANSACTION_getPipTaskId = 22;
        static final int TRANSACTION_getProcessPkgList = 23;
        static final int TRANSACTION_getRunningServices = 24;
        static final int TRANSACTION_getSystemPid = 25;
        static final int TRANSACTION_getTaskForActivity = 26;
        static final int TRANSACTION_getTaskInfo = 27;
        static final int TRANSACTION_getUidByPid = 28;
        static final int TRANSACTION_handleApplicationCrash = 29;
        static final int TRANSACTION_initProcess = 30;
        static final int TRANSACTION_isAppPid = 31;
        static final int TRANSACTION_isAutoPipEnable = 32;
        static final int TRANSACTION_isPluginMainProcessRunning = 33;
        static final int TRANSACTION_isPluginProcess = 34;
        static final int TRANSACTION_isPluginRunning = 35;
        static final int TRANSACTION_isSelfTask = 36;
        static final int TRANSACTION_killAllApps = 37;
        static final int TRANSACTION_killAppByPkg = 38;
        static final int TRANSACTION_notifyBadgerChange = 39;
        static final int TRANSACTION_onActivityCreated = 40;
        static final int TRANSACTION_onActivityDestroyed = 41;
        static final int TRANSACTION_onActivityFinish = 42;
        static final int TRANSACTION_onActivityResumed = 43;
        static final int TRANSACTION_preMakeApplication = 44;
        static final int TRANSACTION_processRestarted = 45;
        static final int TRANSACTION_registerProcessObserver = 46;
        static final int TRANSACTION_removeForegroundServiceClient = 47;
        static final int TRANSACTION_removeIntentSender = 48;
        static final int TRANSACTION_removeServiceConnection = 49;
        static final int TRANSACTION_setAdLock = 50;
        static final int TRANSACTION_setAutoPipEnable = 51;
        static final int TRANSACTION_setBridgeSenderPackage = 52;
        static final int TRANSACTION_setPipTaskId = 53;
        static final int TRANSACTION_starAppDelay = 54;
        static final int TRANSACTION_startActivities = 55;
        static final int TRANSACTION_startActivity = 56;
        static final int TRANSACTION_startService = 57;
        /**
         * The highest code; any code the switch does not list falls through to the default branch
         * of onTransact.
         */
        static final int TRANSACTION_stopService = 58;

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface on it returns the
         * object itself; asInterface relies on that to skip parceling within one process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself for a local Stub; any other binder
         * gets a new Proxy on each call, so two results for one remote binder are separate
         * wrappers.
         */
        public static IActivityManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns null for a binder from another process, and an object
            // registered under this descriptor that does not implement the interface also falls
            // through to a Proxy.
            if (local instanceof IActivityManager) {
                return (IActivityManager) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so writing it into a parcel hands out this object to the
            // other side.
            return this;
        }

        /**
         * Runs on a binder thread of the receiving process, once for each incoming call. Each case
         * reads the arguments in the order the Proxy wrote them, calls the method, then writes the
         * no-exception header followed by any result. Returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query carries no interface token, so it is answered
                // before any enforceInterface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_acquireProviderClient: {
                    // enforceInterface throws SecurityException when the token the caller wrote
                    // differs from DESCRIPTOR, so a parcel meant for another interface never
                    // reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    // The nullable Parcelable form used throughout: an int marker, 0 meaning null,
                    // and any other value followed by the object's own fields.
                    ProviderInfo _info = data.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(data) : null;
                    IBinder _result = this.acquireProviderClient(_info);
                    // Reached only when the method returned. If it throws, the Binder framework
                    // writes that exception into the reply instead, and the Proxy's readException
                    // raises it again in the caller.
                    reply.writeNoException();
                    // A null result is written as a null strong binder and read back as null.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                // The uid needs no marker because ints cannot be null; the reply holds only the
                // header, which the Proxy still reads.
                case TRANSACTION_addForegroundServiceClient: {
                    data.enforceInterface(DESCRIPTOR);
                    int _uid = data.readInt();
                    this.addForegroundServiceClient(_uid);
                    reply.writeNoException();
                    return true;
                }
                // IntentSenderData is rebuilt through its own CREATOR, so its field layout must
                // match its writeToParcel on the sending side.
                case TRANSACTION_addIntentSender: {
                    data.enforceInterface(DESCRIPTOR);
                    IntentSenderData _data = data.readInt() != 0 ? IntentSenderData.CREATOR.createFromParcel(data) : null;
                    this.addIntentSender(_data);
                    reply.writeNoException();
                    return true;
                }
                // The token is read before the component's marker, matching the Proxy's write
                // order; swapping the two reads would take the binder slot for the marker.
                case TRANSACTION_addIntentSenderCalling: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    ComponentName _componentName = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    this.addIntentSenderCalling(_token, _componentName);
                    reply.writeNoException();
                    return true;
                }
                // Two binders come first. The plugin binder is wrapped through
                // IPlugin.Stub.asInterface, while the token stays a raw IBinder; then come tVPid
                // and the optional component.
                case TRANSACTION_addServiceConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlugin _plugin = IPlugin.Stub.asInterface(data.readStrongBinder());
                    IBinder _token = data.readStrongBinder();
                    int _tVPid = data.readInt();
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    this.addServiceConnection(_plugin, _token, _tVPid, _component);
                    reply.writeNoException();
                    return true;
                }
                // A boolean result is written as 1 or 0, and the Proxy takes any nonzero int as
                // true.
                case TRANSACTION_broadcastFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    boolean _result = this.broadcastFinish(_token);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Reads string, int, int, string in that order; the int result is written right
                // after the header.
                case TRANSACTION_checkPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _permission = data.readString();
                    int _pid = data.readInt();
                    int _uid = data.readInt();
                    String _vPackageName = data.readString();
                    int _result = this.checkPermission(_permission, _pid, _uid, _vPackageName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Carries no arguments and no result, so only the token and the exception header
                // cross.
                case TRANSACTION_dump: {
                    data.enforceInterface(DESCRIPTOR);
                    this.dump();
                    reply.writeNoException();
                    return true;
                }
                // A null ComponentName result becomes a lone 0 in the reply; otherwise the reply
                // holds 1 and then the component's fields.
                case TRANSACTION_getActivityClassForToken: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    ComponentName _result = this.getActivityClassForToken(_token);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The int result passes through without conversion; the Proxy returns whatever
                // value the implementation chose.
                case TRANSACTION_getActivityThemeId: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    int _result = this.getActivityThemeId(_token);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // No argument is read; the boolean result crosses as 1 or 0.
                case TRANSACTION_getAdLock: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getAdLock();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Strings need no marker, because writeString encodes null itself and readString
                // returns it as null.
                case TRANSACTION_getAppProcessName: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    String _result = this.getAppProcessName(_pid);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Takes nothing and returns a string that may be null.
                case TRANSACTION_getBridgeSenderHostPkg: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBridgeSenderHostPkg();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Same layout as the host package query; only the transaction code tells the two
                // calls apart.
                case TRANSACTION_getBridgeSenderPluginPkg: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getBridgeSenderPluginPkg();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // The create flag becomes true for any nonzero int, not only for 1.
                case TRANSACTION_getCPid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    String _processName = data.readString();
                    boolean _create = data.readInt() != 0;
                    int _result = this.getCPid(_packageName, _processName, _create);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Reads a token and answers with an optional ComponentName in marker form.
                case TRANSACTION_getCallingActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    ComponentName _result = this.getCallingActivity(_token);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The token is read as a strong binder, and the string result may be null.
                case TRANSACTION_getCallingPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    String _result = this.getCallingPackage(_token);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // No argument is read; the count goes back as a plain int.
                case TRANSACTION_getFreeStubCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getFreeStubCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // pid is read as a plain int; the string result may be null.
                case TRANSACTION_getInitialPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    String _result = this.getInitialPackage(_pid);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // The IntentSenderData result goes into the reply behind a marker, and its own
                // writeToParcel lays out its fields.
                case TRANSACTION_getIntentSender: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    IntentSenderData _result = this.getIntentSender(_token);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Token in, string out; a null result stays null on the Proxy side.
                case TRANSACTION_getPackageForToken: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    String _result = this.getPackageForToken(_token);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // No argument is read; the task id goes back as a plain int.
                case TRANSACTION_getPipTaskId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPipTaskId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // writeStringList writes -1 for a null list, and otherwise the count followed by
                // each string.
                case TRANSACTION_getProcessPkgList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    List<String> _result = this.getProcessPkgList(_pid);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                // maxNum is forwarded untouched; the slice is written by
                // VParceledListSlice.writeToParcel behind a marker.
                case TRANSACTION_getRunningServices: {
                    data.enforceInterface(DESCRIPTOR);
                    int _maxNum = data.readInt();
                    VParceledListSlice _result = this.getRunningServices(_maxNum);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // No argument is read; the pid goes back as a plain int.
                case TRANSACTION_getSystemPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSystemPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // A binder in, a plain int out.
                case TRANSACTION_getTaskForActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _activityToken = data.readStrongBinder();
                    int _result = this.getTaskForActivity(_activityToken);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The AppTaskInfo result uses the marker form, so a null result costs one int.
                case TRANSACTION_getTaskInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _taskId = data.readInt();
                    AppTaskInfo _result = this.getTaskInfo(_taskId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // An int in, an int out, with no marker on either side.
                case TRANSACTION_getUidByPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    int _result = this.getUidByPid(_pid);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // No data in either direction; the Proxy still blocks until this reply and its
                // header arrive.
                case TRANSACTION_handleApplicationCrash: {
                    data.enforceInterface(DESCRIPTOR);
                    this.handleApplicationCrash();
                    reply.writeNoException();
                    return true;
                }
                // Reads two strings in the Proxy's order, package name first, and returns an int.
                case TRANSACTION_initProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    String _processName = data.readString();
                    int _result = this.initProcess(_packageName, _processName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // pid in, boolean out as 1 or 0.
                case TRANSACTION_isAppPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _pid = data.readInt();
                    boolean _result = this.isAppPid(_pid);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // No argument is read; the boolean crosses as 1 or 0.
                case TRANSACTION_isAutoPipEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isAutoPipEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // One string in, one boolean out.
                case TRANSACTION_isPluginMainProcessRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    boolean _result = this.isPluginMainProcessRunning(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // A process name string in, a boolean out.
                case TRANSACTION_isPluginProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _processName = data.readString();
                    boolean _result = this.isPluginProcess(_processName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Same layout as isPluginMainProcessRunning, under its own code.
                case TRANSACTION_isPluginRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    boolean _result = this.isPluginRunning(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // taskId in as an int, boolean out.
                case TRANSACTION_isSelfTask: {
                    data.enforceInterface(DESCRIPTOR);
                    int _taskId = data.readInt();
                    boolean _result = this.isSelfTask(_taskId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // No argument and no result; the call still waits for the reply header.
                case TRANSACTION_killAllApps: {
                    data.enforceInterface(DESCRIPTOR);
                    this.killAllApps();
                    reply.writeNoException();
                    return true;
                }
                // One string argument that may be null; no result.
                case TRANSACTION_killAppByPkg: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    this.killAppByPkg(_pkg);
                    reply.writeNoException();
                    return true;
                }
                // BadgerInfo arrives in marker form and may be null when the Proxy was given null.
                case TRANSACTION_notifyBadgerChange: {
                    data.enforceInterface(DESCRIPTOR);
                    BadgerInfo _info = data.readInt() != 0 ? BadgerInfo.CREATOR.createFromParcel(data) : null;
                    this.notifyBadgerChange(_info);
                    reply.writeNoException();
                    return true;
                }
                // Layout: marker and component, marker and caller, token, marker and intent,
                // affinity, taskId, launchMode, flags, resultTo, theme. Example: with a null
                // caller the Proxy writes 1, the component, 0 and then the token, so the caller
                // read here yields null and the next read is the token.
                case TRANSACTION_onActivityCreated: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    ComponentName _caller = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    IBinder _token = data.readStrongBinder();
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _affinity = data.readString();
                    int _taskId = data.readInt();
                    int _launchMode = data.readInt();
                    int _flags = data.readInt();
                    IBinder _resultTo = data.readStrongBinder();
                    int _theme = data.readInt();
                    this.onActivityCreated(_component, _caller, _token, _intent, _affinity, _taskId, _launchMode, _flags, _resultTo, _theme);
                    reply.writeNoException();
                    return true;
                }
                // A token in; the boolean result crosses as 1 or 0.
                case TRANSACTION_onActivityDestroyed: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    boolean _result = this.onActivityDestroyed(_token);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // A token in and nothing out but the header.
                case TRANSACTION_onActivityFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    this.onActivityFinish(_token);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as onActivityFinish under a different code.
                case TRANSACTION_onActivityResumed: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    this.onActivityResumed(_token);
                    reply.writeNoException();
                    return true;
                }
                // Two strings, package before process, and no result.
                case TRANSACTION_preMakeApplication: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    String _processName = data.readString();
                    this.preMakeApplication(_packageName, _processName);
                    reply.writeNoException();
                    return true;
                }
                // Same two-string layout as preMakeApplication.
                case TRANSACTION_processRestarted: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    String _processName = data.readString();
                    this.processRestarted(_packageName, _processName);
                    reply.writeNoException();
                    return true;
                }
                // The observer binder goes through IProcessObserver.Stub.asInterface before the
                // call, so the implementation receives the interface and not the raw binder.
                case TRANSACTION_registerProcessObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    IProcessObserver _observer = IProcessObserver.Stub.asInterface(data.readStrongBinder());
                    this.registerProcessObserver(_observer);
                    reply.writeNoException();
                    return true;
                }
                // One int argument and no result.
                case TRANSACTION_removeForegroundServiceClient: {
                    data.enforceInterface(DESCRIPTOR);
                    int _uid = data.readInt();
                    this.removeForegroundServiceClient(_uid);
                    reply.writeNoException();
                    return true;
                }
                // A single binder argument and no result.
                case TRANSACTION_removeIntentSender: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _intentSenderBinder = data.readStrongBinder();
                    this.removeIntentSender(_intentSenderBinder);
                    reply.writeNoException();
                    return true;
                }
                // The plugin binder is wrapped the same way as in addServiceConnection; the token
                // follows it and stays raw.
                case TRANSACTION_removeServiceConnection: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlugin _plugin = IPlugin.Stub.asInterface(data.readStrongBinder());
                    IBinder _token = data.readStrongBinder();
                    this.removeServiceConnection(_plugin, _token);
                    reply.writeNoException();
                    return true;
                }
                // Any nonzero int becomes true.
                case TRANSACTION_setAdLock: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _isLock = data.readInt() != 0;
                    this.setAdLock(_isLock);
                    reply.writeNoException();
                    return true;
                }
                // Same boolean decoding as setAdLock.
                case TRANSACTION_setAutoPipEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _enable = data.readInt() != 0;
                    this.setAutoPipEnable(_enable);
                    reply.writeNoException();
                    return true;
                }
                // Order: token, marker and ActivityInfo, then the two package strings.
                case TRANSACTION_setBridgeSenderPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _token = data.readStrongBinder();
                    ActivityInfo _intentActivityInfo = data.readInt() != 0 ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                    String _pkg = data.readString();
                    String _senderPluginPkg = data.readString();
                    this.setBridgeSenderPackage(_token, _intentActivityInfo, _pkg, _senderPluginPkg);
                    reply.writeNoException();
                    return true;
                }
                // One int argument and no result.
                case TRANSACTION_setPipTaskId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _taskId = data.readInt();
                    this.setPipTaskId(_taskId);
                    reply.writeNoException();
                    return true;
                }
                // The package string comes before the delay int, matching the Proxy.
                case TRANSACTION_starAppDelay: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    int _delay = data.readInt();
                    this.starAppDelay(_pkg, _delay);
                    reply.writeNoException();
                    return true;
                }
                // createTypedArray and createStringArray return null when the Proxy sent a null
                // array, which is written as a length of -1; each Intent element carries its own
                // marker and may be null.
                case TRANSACTION_startActivities: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent[] _intents = data.createTypedArray(Intent.CREATOR);
                    String[] _resolvedTypes = data.createStringArray();
                    IBinder _token = data.readStrongBinder();
                    Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _result = this.startActivities(_intents, _resolvedTypes, _token, _options);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Order: marker and Intent, marker and ActivityInfo, resultTo binder, marker and
                // Bundle, resultWho, requestCode; the int result follows the header.
                case TRANSACTION_startActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    ActivityInfo _info = data.readInt() != 0 ? ActivityInfo.CREATOR.createFromParcel(data) : null;
                    IBinder _resultTo = data.readStrongBinder();
                    Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    String _resultWho = data.readString();
                    int _requestCode = data.readInt();
                    int _result = this.startActivity(_intent, _info, _resultTo, _options, _resultWho, _requestCode);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // The Intent arrives in marker form and may be null.
                case TRANSACTION_startService: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _proxyIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    this.startService(_proxyIntent);
                    reply.writeNoException();
                    return true;
                }
                // Example: a call with "p", a null component and user 0 sends the string "p", int
                // 0 and int 0; the first 0 is read as the null marker and the second as userId.
                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    String _callingPkg = data.readString();
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _userId = data.readInt();
                    boolean _result = this.stopService(_callingPkg, _component, _userId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Codes not listed go to Binder.onTransact, which handles the framework's own
                // codes and returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a binder in another process. Each method obtains two pooled parcels,
         * writes the token and its arguments, and sends a blocking transaction. It then checks the
         * reply's exception header and reads any result. Both parcels are recycled in finally, so
         * they return to the pool even when transact throws.
         */
        private static class Proxy implements IActivityManager {
            /**
             * The remote binder: every call goes through it, and asBinder returns it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder rather than the Proxy lets it be written into
                // another parcel or compared with other references to the same remote object.
                return mRemote;
            }

            /**
             * Sends the optional ProviderInfo in marker form and returns the binder read from the
             * reply, null if the remote returned none.
             */
            @Override
            public IBinder acquireProviderClient(ProviderInfo info) throws RemoteException {
                // Both parcels come from the pool and must be recycled exactly once; the finally
                // block does it on every path.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call, so the thread blocks until the remote side
                    // has filled in the reply.
                    mRemote.transact(TRANSACTION_acquireProviderClient, _data, _reply, 0);
                    // Must run before any result is read, since the exception header comes first
                    // in the reply; a reported exception is raised here.
                    _reply.readException();
                    // The binder is read before finally recycles the reply, so the returned
                    // reference stays valid.
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A void method, yet readException still runs so that a failure on the remote side
             * reaches the caller.
             */
            @Override
            public void addForegroundServiceClient(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_addForegroundServiceClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null IntentSenderData is sent as the single int 0; otherwise as 1 followed by its
             * fields.
             */
            @Override
            public void addIntentSender(IntentSenderData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_addIntentSender, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the token before the component's marker, the order the Stub reads them in.
             */
            @Override
            public void addIntentSenderCalling(IBinder token, ComponentName componentName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (componentName != null) {
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_addIntentSenderCalling, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Example: a call with plugin p, token t, 7 and a null component writes p's binder, t,
             * the int 7 and then 0. A null plugin is sent as a null binder instead of throwing
             * here.
             */
            @Override
            public void addServiceConnection(IPlugin plugin, IBinder token, int tVPid, ComponentName component) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(plugin != null ? plugin.asBinder() : null);
                    _data.writeStrongBinder(token);
                    _data.writeInt(tVPid);
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_addServiceConnection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply int is turned into a boolean, nonzero meaning true.
             */
            @Override
            public boolean broadcastFinish(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_broadcastFinish, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes string, int, int, string and returns the int from the reply unchanged.
             */
            @Override
            public int checkPermission(String permission, int pid, int uid, String vPackageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(permission);
                    _data.writeInt(pid);
                    _data.writeInt(uid);
                    _data.writeString(vPackageName);
                    mRemote.transact(TRANSACTION_checkPermission, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the token and waits for the header, which carries any exception back.
             */
            @Override
            public void dump() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_dump, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Decodes the optional ComponentName: a marker of 0 gives null, otherwise the
             * component is rebuilt from the reply.
             */
            @Override
            public ComponentName getActivityClassForToken(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getActivityClassForToken, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Token in, int out, without conversion.
             */
            @Override
            public int getActivityThemeId(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getActivityThemeId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments; a nonzero reply int means true.
             */
            @Override
            public boolean getAdLock() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAdLock, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The pid goes as an int; the reply string may be null.
             */
            @Override
            public String getAppProcessName(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    mRemote.transact(TRANSACTION_getAppProcessName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the token is written; the reply string may be null.
             */
            @Override
            public String getBridgeSenderHostPkg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBridgeSenderHostPkg, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as the host package query, under its own code.
             */
            @Override
            public String getBridgeSenderPluginPkg() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getBridgeSenderPluginPkg, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * create is encoded as 1 for true and 0 for false, after the two strings.
             */
            @Override
            public int getCPid(String packageName, String processName, boolean create) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(processName);
                    _data.writeInt(create ? 1 : 0);
                    mRemote.transact(TRANSACTION_getCPid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Decodes an optional ComponentName the same way as getActivityClassForToken.
             */
            @Override
            public ComponentName getCallingActivity(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getCallingActivity, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Token in, string out; readString returns null when the remote returned null.
             */
            @Override
            public String getCallingPackage(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getCallingPackage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments; returns the reply int.
             */
            @Override
            public int getFreeStubCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getFreeStubCount, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * pid as an int; the reply string may be null.
             */
            @Override
            public String getInitialPackage(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    mRemote.transact(TRANSACTION_getInitialPackage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The IntentSenderData result is rebuilt through its CREATOR when the marker is
             * nonzero, else null.
             */
            @Override
            public IntentSenderData getIntentSender(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getIntentSender, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? IntentSenderData.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Token in, string out.
             */
            @Override
            public String getPackageForToken(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_getPackageForToken, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments; returns the reply int.
             */
            @Override
            public int getPipTaskId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPipTaskId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * createStringArrayList returns a new list of the received strings, or null when the
             * Stub wrote a null list.
             */
            @Override
            public List<String> getProcessPkgList(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    mRemote.transact(TRANSACTION_getProcessPkgList, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * maxNum as an int; the slice result is decoded behind a marker.
             */
            @Override
            public VParceledListSlice getRunningServices(int maxNum) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(maxNum);
                    mRemote.transact(TRANSACTION_getRunningServices, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? VParceledListSlice.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments; returns the reply int.
             */
            @Override
            public int getSystemPid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSystemPid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The activity token goes as a strong binder; returns the reply int.
             */
            @Override
            public int getTaskForActivity(IBinder activityToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(activityToken);
                    mRemote.transact(TRANSACTION_getTaskForActivity, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * taskId as an int; the AppTaskInfo result is null when the marker is 0.
             */
            @Override
            public AppTaskInfo getTaskInfo(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    mRemote.transact(TRANSACTION_getTaskInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? AppTaskInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * An int in, an int out.
             */
            @Override
            public int getUidByPid(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    mRemote.transact(TRANSACTION_getUidByPid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments and no result; the call still blocks until the reply header arrives.
             */
            @Override
            public void handleApplicationCrash() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_handleApplicationCrash, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the package name, then the process name; returns the reply int.
             */
            @Override
            public int initProcess(String packageName, String processName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(processName);
                    mRemote.transact(TRANSACTION_initProcess, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * pid as an int; a nonzero reply means true.
             */
            @Override
            public boolean isAppPid(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pid);
                    mRemote.transact(TRANSACTION_isAppPid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments; a nonzero reply means true.
             */
            @Override
            public boolean isAutoPipEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isAutoPipEnable, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One string in, a boolean out.
             */
            @Override
            public boolean isPluginMainProcessRunning(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_isPluginMainProcessRunning, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A process name string in, a boolean out.
             */
            @Override
            public boolean isPluginProcess(String processName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processName);
                    mRemote.transact(TRANSACTION_isPluginProcess, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as isPluginMainProcessRunning, sent under its own code.
             */
            @Override
            public boolean isPluginRunning(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_isPluginRunning, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * taskId as an int; a nonzero reply means true.
             */
            @Override
            public boolean isSelfTask(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    mRemote.transact(TRANSACTION_isSelfTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No arguments and no result.
             */
            @Override
            public void killAllApps() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_killAllApps, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One string that may be null; no result.
             */
            @Override
            public void killAppByPkg(String pkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    mRemote.transact(TRANSACTION_killAppByPkg, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * BadgerInfo in marker form; no result.
             */
            @Override
            public void notifyBadgerChange(BadgerInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_notifyBadgerChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the ten arguments in declaration order; the three nullable Parcelables each
             * get a marker, while binders and strings encode null themselves.
             */
            @Override
            public void onActivityCreated(ComponentName component, ComponentName caller, IBinder token, Intent intent, String affinity, int taskId, int launchMode, int flags, IBinder resultTo, int theme) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (caller != null) {
                        _data.writeInt(1);
                        caller.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The token goes between the caller and the intent, which is where the Stub
                    // reads it.
                    _data.writeStrongBinder(token);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(affinity);
                    _data.writeInt(taskId);
                    _data.writeInt(launchMode);
                    _data.writeInt(flags);
                    _data.writeStrongBinder(resultTo);
                    _data.writeInt(theme);
                    mRemote.transact(TRANSACTION_onActivityCreated, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Token in, boolean out.
             */
            @Override
            public boolean onActivityDestroyed(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_onActivityDestroyed, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Token in, nothing out but the header.
             */
            @Override
            public void onActivityFinish(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_onActivityFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as onActivityFinish, under its own code.
             */
            @Override
            public void onActivityResumed(IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_onActivityResumed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Package name first, then process name; no result.
             */
            @Override
            public void preMakeApplication(String packageName, String processName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(processName);
                    mRemote.transact(TRANSACTION_preMakeApplication, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same two-string layout as preMakeApplication.
             */
            @Override
            public void processRestarted(String packageName, String processName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(processName);
                    mRemote.transact(TRANSACTION_processRestarted, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null observer is sent as a null binder instead of throwing here.
             */
            @Override
            public void registerProcessObserver(IProcessObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerProcessObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One int and no result.
             */
            @Override
            public void removeForegroundServiceClient(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_removeForegroundServiceClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A single binder and no result.
             */
            @Override
            public void removeIntentSender(IBinder intentSenderBinder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(intentSenderBinder);
                    mRemote.transact(TRANSACTION_removeIntentSender, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The plugin is sent as its binder, or a null binder when plugin is null, followed by
             * the token.
             */
            @Override
            public void removeServiceConnection(IPlugin plugin, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(plugin != null ? plugin.asBinder() : null);
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_removeServiceConnection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * true is sent as 1 and false as 0.
             */
            @Override
            public void setAdLock(boolean isLock) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isLock ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAdLock, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same boolean encoding as setAdLock.
             */
            @Override
            public void setAutoPipEnable(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAutoPipEnable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Order: token, marker and ActivityInfo, then pkg and senderPluginPkg.
             */
            @Override
            public void setBridgeSenderPackage(IBinder token, ActivityInfo intentActivityInfo, String pkg, String senderPluginPkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(token);
                    if (intentActivityInfo != null) {
                        _data.writeInt(1);
                        intentActivityInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(pkg);
                    _data.writeString(senderPluginPkg);
                    mRemote.transact(TRANSACTION_setBridgeSenderPackage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One int and no result.
             */
            @Override
            public void setPipTaskId(int taskId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(taskId);
                    mRemote.transact(TRANSACTION_setPipTaskId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The package string, then the delay int; no result.
             */
            @Override
            public void starAppDelay(String pkg, int delay) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeInt(delay);
                    mRemote.transact(TRANSACTION_starAppDelay, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends both arrays whole, then the token and the optional Bundle; returns the reply
             * int.
             */
            @Override
            public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder token, Bundle options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes -1 for a null array, else the length and each element behind its own
                    // marker, which createTypedArray reads back on the Stub side.
                    _data.writeTypedArray(intents, 0);
                    _data.writeStringArray(resolvedTypes);
                    _data.writeStrongBinder(token);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_startActivities, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Order: Intent, ActivityInfo, resultTo, Bundle, resultWho, requestCode, with a marker
             * before each Parcelable; returns the reply int.
             */
            @Override
            public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(resultTo);
                    if (options != null) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resultWho);
                    _data.writeInt(requestCode);
                    mRemote.transact(TRANSACTION_startActivity, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The Intent goes in marker form; no result.
             */
            @Override
            public void startService(Intent proxyIntent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (proxyIntent != null) {
                        _data.writeInt(1);
                        proxyIntent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_startService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends callingPkg, the optional component and userId; a nonzero reply means true.
             */
            @Override
            public boolean stopService(String callingPkg, ComponentName component, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(callingPkg);
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

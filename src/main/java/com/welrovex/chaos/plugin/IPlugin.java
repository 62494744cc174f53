/*
 * Defines a hand-written binder interface with two sides: Stub runs in the process that implements
 * the methods, and Proxy serves callers in other processes. A Proxy call obtains a Parcel, writes
 * DESCRIPTOR and the arguments, and transacts with one of nine codes. Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the implementation, then writes a
 * no-exception marker and the result for the Proxy to read. asInterface hands out the Stub itself
 * when caller and implementation share a process, so no parceling happens there.
 */
package com.welrovex.chaos.plugin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder a plugin process gives the host's activity manager service (PluginImpl implements
 * it).
 */
public interface IPlugin extends IInterface {
    IBinder getAppThread() throws RemoteException;

    IBinder getProcessRecord() throws RemoteException;

    IBinder acquireProviderClient(ProviderInfo info) throws RemoteException;

    void addServiceConnection(IPlugin from, IBinder token, ComponentName component) throws RemoteException;

    void removeServiceConnection(IPlugin from, IBinder token) throws RemoteException;

    boolean finishReceiver(IBinder token) throws RemoteException;

    List<ActivityManager.RunningServiceInfo> allRunningServices() throws RemoteException;

    void preBindApplication(String packageName, String processName) throws RemoteException;

    boolean stopService(ComponentName component, int startId) throws RemoteException;

    abstract class Stub extends Binder implements IPlugin {
        /**
         * The interface token: args writes it before every call, enforceInterface checks it, and
         * the INTERFACE_TRANSACTION reply returns it, so both sides must carry the same string.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.plugin.IPlugin";
        /**
         * Codes run 1 through 9, starting at FIRST_CALL_TRANSACTION; onTransact's range check and
         * its default branch depend on getAppThread being lowest and stopService highest.
         */
        static final int TRANSACTION_getAppThread = 1;
        static final int TRANSACTION_getProcessRecord = 2;
        static final int TRANSACTION_acquireProviderClient = 3;
        static final int TRANSACTION_addServiceConnection = 4;
        static final int TRANSACTION_removeServiceConnection = 5;
        static final int TRANSACTION_finishReceiver = 6;
        static final int TRANSACTION_allRunningServices = 7;
        static final int TRANSACTION_preBindApplication = 8;
        static final int TRANSACTION_stopService = 9;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPlugin asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; a remote binder yields null and
            // gets a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPlugin) {
                return (IPlugin) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's interface-descriptor query without reading any arguments.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..9, such as 10, go to Binder's default handling, which covers the
            // framework's own codes.
            if (code < TRANSACTION_getAppThread || code > TRANSACTION_stopService) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws for a Parcel whose leading token is not DESCRIPTOR, and moves the read
            // position past the token to the first argument.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getAppThread:
                    IBinder appThread = getAppThread();
                    // Every case writes the no-exception marker before the result, because
                    // Proxy.call reads that marker first.
                    reply.writeNoException();
                    reply.writeStrongBinder(appThread);
                    return true;
                case TRANSACTION_getProcessRecord:
                    IBinder record = getProcessRecord();
                    reply.writeNoException();
                    reply.writeStrongBinder(record);
                    return true;
                case TRANSACTION_acquireProviderClient:
                    // The leading int is a presence flag, 1 meaning a ProviderInfo follows and 0
                    // meaning null, matching what the Proxy writes.
                    ProviderInfo info = data.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(data) : null;
                    IBinder client = acquireProviderClient(info);
                    reply.writeNoException();
                    reply.writeStrongBinder(client);
                    return true;
                case TRANSACTION_addServiceConnection:
                    // A null binder gives a null from; otherwise the result is the local object or
                    // a Proxy.
                    IPlugin from = asInterface(data.readStrongBinder());
                    IBinder token = data.readStrongBinder();
                    // Reads follow the Proxy's write order: from, token, then component.
                    addServiceConnection(from, token, ComponentName.readFromParcel(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeServiceConnection:
                    // Java evaluates arguments left to right, so from is read before token,
                    // matching the write order.
                    removeServiceConnection(asInterface(data.readStrongBinder()), data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_finishReceiver:
                    boolean finished = finishReceiver(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(finished ? 1 : 0);
                    return true;
                case TRANSACTION_allRunningServices:
                    List<ActivityManager.RunningServiceInfo> services = allRunningServices();
                    reply.writeNoException();
                    reply.writeTypedList(services);
                    return true;
                case TRANSACTION_preBindApplication:
                    // Left-to-right evaluation reads packageName first, then processName.
                    preBindApplication(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // After the range check only code 9 reaches here, so this branch is stopService; a
                // new transaction needs its own case and a wider range check.
                default:
                    ComponentName component = ComponentName.readFromParcel(data);
                    // The component is read in its own statement before this one, so it is taken
                    // from the parcel before startId.
                    boolean stopped = stopService(component, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(stopped ? 1 : 0);
                    return true;
            }
        }

        /**
         * Client side: each method writes its arguments into a fresh Parcel and turns the reply
         * into the return value.
         */
        private static class Proxy implements IPlugin {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the caller writes the arguments and reads the reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // On success the reply goes to the caller, who must recycle it; on failure it is
                // recycled here before the exception is rethrown.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: transact returns only after the remote
                    // onTransact has finished writing the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; otherwise the
                    // read position ends up at the result.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The data parcel is recycled on every path, so callers must not touch it
                    // after passing it in.
                    data.recycle();
                }
                return reply;
            }

            private static Parcel args() {
                Parcel data = Parcel.obtain();
                // Every request starts with the token that Stub.onTransact checks with
                // enforceInterface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * For calls whose reply carries one binder; the reply is recycled even if reading
             * fails.
             */
            private IBinder binderCall(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * The Stub writes 1 or 0 for a boolean result, and any nonzero value reads as true.
             */
            private boolean boolCall(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public IBinder getAppThread() throws RemoteException {
                return binderCall(TRANSACTION_getAppThread, args());
            }

            @Override
            public IBinder getProcessRecord() throws RemoteException {
                return binderCall(TRANSACTION_getProcessRecord, args());
            }

            @Override
            public IBinder acquireProviderClient(ProviderInfo info) throws RemoteException {
                Parcel data = args();
                // Presence flag for the nullable ProviderInfo, read by the Stub before it parses
                // the rest.
                if (info != null) {
                    data.writeInt(1);
                    info.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return binderCall(TRANSACTION_acquireProviderClient, data);
            }

            @Override
            public void addServiceConnection(IPlugin from, IBinder token, ComponentName component) throws RemoteException {
                Parcel data = args();
                // A null from is sent as a null binder, which the Stub turns back into a null
                // IPlugin.
                data.writeStrongBinder(from != null ? from.asBinder() : null);
                data.writeStrongBinder(token);
                ComponentName.writeToParcel(component, data);
                // This method has no result, so the reply is recycled as soon as call has checked
                // it for an exception.
                call(TRANSACTION_addServiceConnection, data).recycle();
            }

            @Override
            public void removeServiceConnection(IPlugin from, IBinder token) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(from != null ? from.asBinder() : null);
                data.writeStrongBinder(token);
                call(TRANSACTION_removeServiceConnection, data).recycle();
            }

            @Override
            public boolean finishReceiver(IBinder token) throws RemoteException {
                Parcel data = args();
                data.writeStrongBinder(token);
                return boolCall(TRANSACTION_finishReceiver, data);
            }

            @Override
            public List<ActivityManager.RunningServiceInfo> allRunningServices() throws RemoteException {
                Parcel reply = call(TRANSACTION_allRunningServices, args());
                try {
                    // Pairs with writeTypedList on the Stub side.
                    return reply.createTypedArrayList(ActivityManager.RunningServiceInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void preBindApplication(String packageName, String processName) throws RemoteException {
                Parcel data = args();
                data.writeString(packageName);
                data.writeString(processName);
                call(TRANSACTION_preBindApplication, data).recycle();
            }

            @Override
            public boolean stopService(ComponentName component, int startId) throws RemoteException {
                Parcel data = args();
                // The static ComponentName helper also handles a null component, which
                // readFromParcel on the Stub side returns as null.
                ComponentName.writeToParcel(component, data);
                data.writeInt(startId);
                return boolCall(TRANSACTION_stopService, data);
            }
        }
    }
}

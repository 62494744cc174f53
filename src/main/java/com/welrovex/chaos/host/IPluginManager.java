/*
 * Defines the Binder IPC contract for plugin management across processes. The nested Stub runs in
 * the serving process: it decodes each incoming transaction and calls the abstract methods. The
 * private Proxy runs in the client: it encodes each call into a Parcel and sends it through the
 * remote IBinder. Both sides must agree on the descriptor, on the transaction codes, and on the
 * order in which arguments and results are written. A nullable result travels as an int flag, 1
 * for present and 0 for null, followed by the parcelable's own fields.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.InstallResult;
import com.welrovex.chaos.parcel.PluginInfo;

/**
 * The host's plugin manager: install, look up and uninstall the plugin.
 */
public interface IPluginManager extends IInterface {
    InstallResult installPlugin(String packageName) throws RemoteException;
    PluginInfo getPluginInfo(String packageName) throws RemoteException;
    boolean isPluginInstalled(String packageName) throws RemoteException;
    boolean unInstallPlugin(String packageName) throws RemoteException;
    void setIsVip(boolean vip) throws RemoteException;
    boolean isIoRedirectNewPolicy() throws RemoteException;

    /**
     * The server-side base class. The serving process subclasses it and implements the six
     * methods. Because it is a Binder, the object itself is what travels to other processes.
     */
    abstract class Stub extends Binder implements IPluginManager {
        /**
         * Proxy writes this as the interface token and Stub checks it with enforceInterface, so
         * both sides must use the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IPluginManager";
        /**
         * These codes are the wire identifiers that select a method in onTransact. Stub and Proxy
         * must use the same number for each method.
         */
        static final int TRANSACTION_installPlugin = 1;
        static final int TRANSACTION_getPluginInfo = 2;
        static final int TRANSACTION_isPluginInstalled = 3;
        static final int TRANSACTION_unInstallPlugin = 4;
        static final int TRANSACTION_setIsVip = 5;
        static final int TRANSACTION_isIoRedirectNewPolicy = 6;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a queryLocalInterface call in the same
            // process returns it directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process, it returns the
         * local implementation and no marshalling happens. Otherwise it wraps the binder in a
         * Proxy.
         */
        public static IPluginManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPluginManager) {
                return (IPluginManager) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query, answered without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_installPlugin: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    InstallResult _result = this.installPlugin(_packageName);
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before it reads the payload.
                    reply.writeNoException();
                    // Writes flag 1 followed by the fields, or 0 alone for a null result. Proxy
                    // reads the flag first and only calls CREATOR when the flag is nonzero.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getPluginInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    PluginInfo _result = this.getPluginInfo(_packageName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isPluginInstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    boolean _result = this.isPluginInstalled(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unInstallPlugin: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    boolean _result = this.unInstallPlugin(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setIsVip: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, and Proxy always sends 1 or 0.
                    boolean _vip = data.readInt() != 0;
                    this.setIsVip(_vip);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isIoRedirectNewPolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isIoRedirectNewPolicy();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side. Each method obtains two pooled Parcels, writes the token and arguments
         * in the order Stub reads them, and makes a synchronous transact.
         */
        private static class Proxy implements IPluginManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public InstallResult installPlugin(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Flag 0 makes this a blocking two-way call, so the reply parcel is filled by
                    // the time transact returns.
                    mRemote.transact(TRANSACTION_installPlugin, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote in place of a result.
                    _reply.readException();
                    // For example, a reply carrying int 0 yields null without reading further,
                    // while int 1 makes the next bytes decode as an InstallResult.
                    return _reply.readInt() != 0 ? InstallResult.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public PluginInfo getPluginInfo(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getPluginInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? PluginInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPluginInstalled(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_isPluginInstalled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean unInstallPlugin(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_unInstallPlugin, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setIsVip(boolean vip) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean crosses as an int because Stub reads it with readInt.
                    _data.writeInt(vip ? 1 : 0);
                    mRemote.transact(TRANSACTION_setIsVip, _data, _reply, 0);
                    // There is no result, but reading the header is still needed so that a remote
                    // failure surfaces here as an exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isIoRedirectNewPolicy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent, since the call takes no arguments.
                    mRemote.transact(TRANSACTION_isIoRedirectNewPolicy, _data, _reply, 0);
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

/*
 * Defines a binder interface with one call, getService(name), written out in the style of
 * generated AIDL code. Proxy writes the interface token and the name into a parcel, transacts with
 * code 1, then reads the exception status and the returned binder. Stub.onTransact checks the
 * token, reads the name and calls the implementation. It then writes a no-exception status
 * followed by the binder. Both sides must keep the same code and the same order of writes and
 * reads.
 */
package com.welrovex.chaos.host.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hands the host services to other processes by the interface's simple name.
 */
public interface IServiceFetcher extends IInterface {
    IBinder getService(String name) throws RemoteException;

    abstract class Stub extends Binder implements IServiceFetcher {
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.interfaces.IServiceFetcher";
        /**
         * Proxy and Stub must use the same value; 1 equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getService = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in the same process returns its local object via
         * queryLocalInterface; a remote one is wrapped in a Proxy.
         */
        public static IServiceFetcher asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServiceFetcher) {
                return (IServiceFetcher) local;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getService: {
                    // enforceInterface throws a SecurityException when the caller's interface
                    // token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    IBinder _result = this.getService(_name);
                    // The status must come before the binder because Proxy calls readException
                    // before readStrongBinder. A null result is written as a null binder and read
                    // back as null.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IServiceFetcher {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                // Parcels come from a pool, so both are recycled in the finally block even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    mRemote.transact(TRANSACTION_getService, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply in place of
                    // a result.
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

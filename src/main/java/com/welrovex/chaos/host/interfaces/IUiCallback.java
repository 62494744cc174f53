/*
 * Defines a one-method Binder callback that carries a package name from one process to another.
 * Stub is the receiving side. asInterface returns the local object when the binder lives in the
 * same process, and otherwise wraps it in Proxy. Proxy.onAppOpened writes the interface token and
 * the string into a Parcel and sends transaction 1, and Stub.onTransact checks the token, reads
 * the string back and calls the implementation. A process-wide default implementation, which can
 * be set once, is used by Proxy only when the remote transact returns false.
 */
package com.welrovex.chaos.host.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUiCallback extends IInterface {
    void onAppOpened(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IUiCallback {
        /**
         * Every outgoing request writes this string first, and enforceInterface checks it on
         * arrival, so both sides must use exactly the same value.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.interfaces.IUiCallback";
        static final int TRANSACTION_onAppOpened = 1;

        private static class Proxy implements IUiCallback {
            public static IUiCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onAppOpened(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    // If transact returns false and a default implementation is set, the call goes
                    // to that default instead; otherwise readException rethrows any exception the
                    // remote side wrote.
                    if (this.mRemote.transact(Stub.TRANSACTION_onAppOpened, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onAppOpened(packageName);
                } finally {
                    // Both parcels come from the shared pool, so they are handed back in finally
                    // even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not an IUiCallback is treated the same as a remote binder
            // and gets wrapped in a Proxy.
            if (iin == null || !(iin instanceof IUiCallback)) {
                return new Proxy(obj);
            }
            return (IUiCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onAppOpened) {
                data.enforceInterface(DESCRIPTOR);
                onAppOpened(data.readString());
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        public static boolean setDefaultImpl(IUiCallback impl) {
            // Only the first non-null implementation is stored; later calls return false and leave
            // it unchanged.
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IUiCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements IUiCallback {
        public IBinder asBinder() {
            return null;
        }

        public void onAppOpened(String packageName) {
        }
    }
}

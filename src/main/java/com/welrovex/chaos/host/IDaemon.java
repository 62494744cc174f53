/*
 * Defines a Binder interface that reports a process id and a liveness flag. Its Stub and Proxy
 * follow the same pattern of token, numbered transaction, exception header and result, with a
 * one-time default implementation used when transact returns false.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDaemon extends IInterface {
    int getProcessId() throws RemoteException;
    boolean isAlive() throws RemoteException;

    abstract class Stub extends Binder implements IDaemon {
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IDaemon";
        /**
         * Here isAlive is 1 and getProcessId is 2. Both sides read the same constants, so they
         * stay in step as long as only these constants are edited.
         */
        static final int TRANSACTION_getProcessId = 2;
        static final int TRANSACTION_isAlive = 1;

        public Stub() {
            super();
            // Lets asInterface hand in-process callers this object directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the local Stub when in-process, and otherwise a new Proxy
         * wrapping the binder.
         */
        public static IDaemon asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IDaemon) {
                return (IDaemon) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static IDaemon getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Accepts only the first non-null implementation and returns false for every later or null
         * argument.
         */
        public static boolean setDefaultImpl(final IDaemon sDefaultImpl) {
            if (Proxy.sDefaultImpl == null && sDefaultImpl != null) {
                Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getProcessId: {
                    data.enforceInterface(DESCRIPTOR);
                    final int processId = this.getProcessId();
                    reply.writeNoException();
                    // The reply holds the no-exception header followed by a single int, which is
                    // the layout the Proxy reads back.
                    reply.writeInt(processId);
                    return true;
                }
                case TRANSACTION_isAlive: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean alive = this.isAlive();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any nonzero value as true.
                    reply.writeInt(alive ? 1 : 0);
                    return true;
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDaemon {
            /**
             * Shared by all Proxy instances; it is consulted only when transact returns false.
             */
            public static IDaemon sDefaultImpl;
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                super();
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int getProcessId() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A false return from transact with a default set skips the reply entirely and
                    // returns the default's value.
                    if (!this.mRemote.transact(TRANSACTION_getProcessId, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProcessId();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isAlive() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_isAlive, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAlive();
                    }
                    // Must precede the read so that an exception thrown on the remote side
                    // surfaces here instead of being read as data.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Runs after either return, so pooled parcels go back even when the default
                    // answers.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Reports process id 0 and not alive, and has no binder, for use as a fallback passed to
     * setDefaultImpl.
     */
    class Default implements IDaemon {
        public IBinder asBinder() {
            return null;
        }

        public int getProcessId() {
            return 0;
        }

        public boolean isAlive() {
            return false;
        }
    }
}

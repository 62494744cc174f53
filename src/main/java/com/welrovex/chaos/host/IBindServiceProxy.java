/*
 * Defines a Binder interface with two calls, one returning a ComponentName and one returning an
 * IBinder. The local Stub answers incoming transactions, and the Proxy marshals calls to a remote
 * binder. A caller wraps a received IBinder with Stub.asInterface. Each Proxy call writes the
 * interface token, sends a numbered transaction and reads back the exception header and the
 * result, or it delegates to a process-wide default implementation when transact returns false.
 */
package com.welrovex.chaos.host;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBindServiceProxy extends IInterface {
    ComponentName getServiceComponent() throws RemoteException;
    IBinder getServiceInterface() throws RemoteException;

    abstract class Stub extends Binder implements IBindServiceProxy {
        /**
         * Every Proxy call writes this token, and enforceInterface in onTransact checks it, so
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IBindServiceProxy";
        /**
         * Proxy and onTransact share these codes; an unknown code falls through to
         * super.onTransact.
         */
        static final int TRANSACTION_getServiceComponent = 1;
        static final int TRANSACTION_getServiceInterface = 2;

        public Stub() {
            super();
            // Registering this object under the descriptor lets queryLocalInterface return it to
            // in-process callers, so asInterface skips marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a local Stub, and otherwise a new
         * Proxy on each call.
         */
        public static IBindServiceProxy asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IBindServiceProxy) {
                return (IBindServiceProxy) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static IBindServiceProxy getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null value is kept; later calls and null arguments return false and
         * leave the default unchanged.
         */
        public static boolean setDefaultImpl(final IBindServiceProxy sDefaultImpl) {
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
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getServiceInterface: {
                    data.enforceInterface(DESCRIPTOR);
                    final IBinder serviceInterface = this.getServiceInterface();
                    reply.writeNoException();
                    reply.writeStrongBinder(serviceInterface);
                    return true;
                }
                case TRANSACTION_getServiceComponent: {
                    data.enforceInterface(DESCRIPTOR);
                    final ComponentName serviceComponent = this.getServiceComponent();
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the component's fields, or 0
                    // alone for null, matching the readInt check in the Proxy.
                    if (serviceComponent != null) {
                        reply.writeInt(1);
                        serviceComponent.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
                    reply.writeInt(0);
                    return true;
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBindServiceProxy {
            public static IBindServiceProxy sDefaultImpl;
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
            public ComponentName getServiceComponent() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call. If transact returns false and a
                    // default is set, the result comes from the default and the reply is never
                    // read.
                    if (!this.mRemote.transact(TRANSACTION_getServiceComponent, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getServiceComponent();
                    }
                    // Any exception written by the remote side is rethrown here, so this must come
                    // before the result is read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        return ComponentName.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getServiceInterface() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_getServiceInterface, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getServiceInterface();
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Every method returns null, including asBinder, which makes this class usable as a do-nothing
     * argument to setDefaultImpl.
     */
    class Default implements IBindServiceProxy {
        public IBinder asBinder() {
            return null;
        }

        public ComponentName getServiceComponent() {
            return null;
        }

        public IBinder getServiceInterface() {
            return null;
        }
    }
}

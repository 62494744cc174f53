/*
 * Defines a binder interface for process observers that declares no calls of its own. Stub
 * attaches its descriptor so that asInterface returns the local object when caller and
 * implementation share a process. For a remote binder, asInterface wraps it in Proxy instead.
 * Stub.onTransact only answers the descriptor query and passes every other code on to Binder.
 */
package com.welrovex.chaos.host.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An observer of plugin processes that VActivityManagerService takes.
 */
public interface IProcessObserver extends IInterface {

    abstract class Stub extends Binder implements IProcessObserver {
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.interfaces.IProcessObserver";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. queryLocalInterface returns the attached local object in the
         * same process, which avoids parceling; otherwise a Proxy wraps the remote binder.
         */
        public static IProcessObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IProcessObserver) {
                return (IProcessObserver) local;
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
                // INTERFACE_TRANSACTION is the platform's code for asking a binder for its
                // interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds only the remote binder, since the interface declares no calls to send through it.
         */
        private static class Proxy implements IProcessObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}

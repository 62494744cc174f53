/*
 * Binder interface with no methods of its own: Stub answers only the descriptor query and passes
 * every other code to Binder, and Proxy only holds the remote binder. What it provides is a typed
 * handle around a binder, obtained through asInterface.
 */
package com.welrovex.chaos.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device plugin manager that ChaosCore hands out; no caller uses a method of it.
 */
public interface IDkplatDevicePluginManager extends IInterface {

    abstract class Stub extends Binder implements IDkplatDevicePluginManager {
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IDkplatDevicePluginManager";

        public Stub() {
            // Lets asInterface return this object directly when the binder lives in the calling
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDkplatDevicePluginManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDkplatDevicePluginManager) {
                return (IDkplatDevicePluginManager) local;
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
                default:
                    // With no call codes defined, every other transaction falls through to
                    // Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDkplatDevicePluginManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the Proxy, so the handle can be written
                // into a parcel and passed on.
                return mRemote;
            }
        }
    }
}

/*
 * Binder interface that carries content-observer registration, removal and change notices from one
 * process to another. Stub is the receiving side: onTransact reads each call out of a Parcel and
 * hands it to the abstract methods an implementer supplies. Proxy is the calling side: it packs
 * the arguments into a Parcel and blocks on transact until the reply comes back. asInterface picks
 * between the two, so a caller in the same process gets the object itself and skips marshalling.
 * For each method, Proxy's write order and onTransact's read order must stay identical, since the
 * Parcel carries no field names.
 */
package com.welrovex.chaos.host;

import android.database.IContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The host's content service: content observers of the plugins.
 */
public interface IContentService extends IInterface {
    void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer) throws RemoteException;
    void unregisterContentObserver(IContentObserver observer) throws RemoteException;
    void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork) throws RemoteException;

    abstract class Stub extends Binder implements IContentService {
        /**
         * Written first into every request and checked by enforceInterface on arrival; both sides
         * must use the same string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IContentService";
        /**
         * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION; renumbering one means
         * changing both sides together, or a request is dispatched to the wrong case.
         */
        static final int TRANSACTION_registerContentObserver = 1;
        static final int TRANSACTION_unregisterContentObserver = 2;
        static final int TRANSACTION_notifyChange = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on this binder returns
            // it, which is what lets asInterface skip the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IContentService asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy, so callers must null-check the
            // result.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IContentService) {
                return (IContentService) local;
            }
            // The binder belongs to another process, so every call on the returned Proxy becomes a
            // blocking transact.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerContentObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the caller passed a null Uri and no Uri data follows; a
                    // nonzero value means it does, matching the 1/0 flag Proxy writes.
                    Uri _uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    boolean _notifyForDescendants = data.readInt() != 0;
                    // The observer arrives as a raw binder and is wrapped back into an
                    // IContentObserver; a null binder gives a null observer.
                    IContentObserver _observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    this.registerContentObserver(_uri, _notifyForDescendants, _observer);
                    // Marks a normal return so Proxy's readException finds nothing to rethrow.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterContentObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    IContentObserver _observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    this.unregisterContentObserver(_observer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Order here is uri, observer, then two booleans, unlike
                    // registerContentObserver where the boolean precedes the observer; each case
                    // must follow its own Proxy method exactly.
                    Uri _uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    IContentObserver _observer = IContentObserver.Stub.asInterface(data.readStrongBinder());
                    boolean _observerWantsSelfNotifications = data.readInt() != 0;
                    boolean _syncToNetwork = data.readInt() != 0;
                    this.notifyChange(_uri, _observer, _observerWantsSelfNotifications, _syncToNetwork);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's default handling, which serves the
                    // framework's built-in codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IContentService {
            /**
             * Binder of the remote Stub; every method of this Proxy transacts on it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerContentObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer) throws RemoteException {
                // Both parcels come from a pool and are handed back by recycle in finally, so they
                // are released even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Example: a null uri with notifyForDescendants true sends token, 0, 1,
                    // observer binder; a non-null uri sends token, 1, the Uri fields, 1, observer
                    // binder.
                    if (uri != null) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(notifyForDescendants ? 1 : 0);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    // Flags 0 makes this a two-way call: the thread blocks until the Stub has run
                    // the method and filled _reply.
                    mRemote.transact(TRANSACTION_registerContentObserver, _data, _reply, 0);
                    // Rethrows on this side any exception the Stub side reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterContentObserver(IContentObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the observer's binder is sent, and a null observer is sent as a null
                    // binder.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterContentObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (uri != null) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeInt(observerWantsSelfNotifications ? 1 : 0);
                    _data.writeInt(syncToNetwork ? 1 : 0);
                    // Same synchronous pattern as the other calls: the caller waits even though no
                    // result is returned.
                    mRemote.transact(TRANSACTION_notifyChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Binder interface for posting, cancelling and looking up notifications and notification channels
 * in another process, with results returned as platform types or as the StubNotification and
 * OriNotification parcelables. Proxy writes each call's arguments into a Parcel, makes a blocking
 * transact and reads the reply. Stub.onTransact reads the arguments back in the same order, runs
 * the abstract method and writes the result behind the no-exception marker. Parcelable arguments
 * and results are preceded by a 1/0 presence int, while strings and binders are written directly
 * because Parcel encodes their null itself. asInterface chooses between the local object and a
 * Proxy.
 */
package com.welrovex.chaos.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.OriNotification;
import com.welrovex.chaos.parcel.StubNotification;

/**
 * The host's notification manager for plugin notifications.
 */
public interface INotificationManager extends IInterface {
    void cancelAllNotifications(String packageName) throws RemoteException;
    StubNotification cancelNotificationWithTag(String pkg, int id, String tag) throws RemoteException;
    Notification checkSystemNotificationChannel(String packageName, Notification notify) throws RemoteException;
    PendingIntent createPendingIntentProxy(String packageName, int id, String tag, String className, int requestCode, PendingIntent pi) throws RemoteException;
    void createSystemNotificationChannel(NotificationChannel channel) throws RemoteException;
    StubNotification enqueueNotificationWithTag(String pkg, int id, String tag, Notification notification, ComponentName component, IBinder token) throws RemoteException;
    OriNotification getOriNotification(int id, String stubTag, String packageName) throws RemoteException;
    NotificationChannel getSystemNotificationChannel(String channelId) throws RemoteException;
    boolean isSystemChannelGroupExist(String groupId) throws RemoteException;
    void stopServiceForegroundNotification(ComponentName component, boolean remove) throws RemoteException;

    abstract class Stub extends Binder implements INotificationManager {
        /**
         * Every request starts with this token; a Stub that receives a different token rejects the
         * call in enforceInterface.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.INotificationManager";
        /**
         * Ten codes numbered 1 to 10 from IBinder.FIRST_CALL_TRANSACTION; both ends rely on the
         * same numbering.
         */
        static final int TRANSACTION_cancelAllNotifications = 1;
        static final int TRANSACTION_cancelNotificationWithTag = 2;
        static final int TRANSACTION_checkSystemNotificationChannel = 3;
        static final int TRANSACTION_createPendingIntentProxy = 4;
        static final int TRANSACTION_createSystemNotificationChannel = 5;
        static final int TRANSACTION_enqueueNotificationWithTag = 6;
        static final int TRANSACTION_getOriNotification = 7;
        static final int TRANSACTION_getSystemNotificationChannel = 8;
        static final int TRANSACTION_isSystemChannelGroupExist = 9;
        static final int TRANSACTION_stopServiceForegroundNotification = 10;

        public Stub() {
            // Lets queryLocalInterface on this binder return the object itself, so in-process
            // callers bypass Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INotificationManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The lookup succeeds only for a Stub in this process, which then receives calls
            // directly with no marshalling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof INotificationManager) {
                return (INotificationManager) local;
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
                case TRANSACTION_cancelAllNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    // The package name is read as a plain string, so a null name crosses as null
                    // without a flag.
                    String _packageName = data.readString();
                    this.cancelAllNotifications(_packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelNotificationWithTag: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    int _id = data.readInt();
                    String _tag = data.readString();
                    // StubNotification follows the same flag rule as platform parcelables: 0 for a
                    // null result, else 1 and its fields.
                    StubNotification _result = this.cancelNotificationWithTag(_pkg, _id, _tag);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_checkSystemNotificationChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    // Example: a non-null notify arrives as 1 and its fields after packageName;
                    // the method may return a different Notification or null, which is written
                    // back with its own flag.
                    Notification _notify = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
                    Notification _result = this.checkSystemNotificationChannel(_packageName, _notify);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_createPendingIntentProxy: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _id = data.readInt();
                    String _tag = data.readString();
                    String _className = data.readString();
                    int _requestCode = data.readInt();
                    // Read order is packageName, id, tag, className, requestCode, then the flagged
                    // PendingIntent; the Proxy writes the same six in this order.
                    PendingIntent _pi = data.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(data) : null;
                    PendingIntent _result = this.createPendingIntentProxy(_packageName, _id, _tag, _className, _requestCode, _pi);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_createSystemNotificationChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    NotificationChannel _channel = data.readInt() != 0 ? NotificationChannel.CREATOR.createFromParcel(data) : null;
                    this.createSystemNotificationChannel(_channel);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enqueueNotificationWithTag: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pkg = data.readString();
                    int _id = data.readInt();
                    String _tag = data.readString();
                    // Notification and component each carry their own flag before the raw token;
                    // shifting any position throws off every field read after it.
                    Notification _notification = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    // The token is a binder, not a parcelable, so it has no presence flag; a null
                    // written by the Proxy reads back as null.
                    IBinder _token = data.readStrongBinder();
                    StubNotification _result = this.enqueueNotificationWithTag(_pkg, _id, _tag, _notification, _component, _token);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getOriNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    int _id = data.readInt();
                    // Argument order here is id, stubTag, packageName, unlike the package-first
                    // order of the other calls; Proxy.getOriNotification writes the same order.
                    String _stubTag = data.readString();
                    String _packageName = data.readString();
                    OriNotification _result = this.getOriNotification(_id, _stubTag, _packageName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getSystemNotificationChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _channelId = data.readString();
                    NotificationChannel _result = this.getSystemNotificationChannel(_channelId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isSystemChannelGroupExist: {
                    data.enforceInterface(DESCRIPTOR);
                    String _groupId = data.readString();
                    boolean _result = this.isSystemChannelGroupExist(_groupId);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true, and the Proxy reads any nonzero
                    // value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopServiceForegroundNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    // The flagged component comes first, then the remove boolean as an int.
                    boolean _remove = data.readInt() != 0;
                    this.stopServiceForegroundNotification(_component, _remove);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unlisted codes go to Binder's default handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INotificationManager {
            /**
             * Remote binder of the Stub; all ten methods transact on it.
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
            public void cancelAllNotifications(String packageName) throws RemoteException {
                // Parcels are pooled; finally returns both even if transact or readException
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Flags 0 makes this a two-way call, so the thread waits for the Stub's reply.
                    mRemote.transact(TRANSACTION_cancelAllNotifications, _data, _reply, 0);
                    // Rethrows an exception the Stub wrote into the reply in place of the
                    // no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public StubNotification cancelNotificationWithTag(String pkg, int id, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    mRemote.transact(TRANSACTION_cancelNotificationWithTag, _data, _reply, 0);
                    _reply.readException();
                    // The flag is read after readException; 0 means the remote method returned
                    // null and no object follows.
                    return _reply.readInt() != 0 ? StubNotification.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Notification checkSystemNotificationChannel(String packageName, Notification notify) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Example: a null notify is sent as 0 after packageName, and the Stub passes
                    // null to checkSystemNotificationChannel.
                    if (notify != null) {
                        _data.writeInt(1);
                        notify.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_checkSystemNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? Notification.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public PendingIntent createPendingIntentProxy(String packageName, int id, String tag, String className, int requestCode, PendingIntent pi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    _data.writeString(className);
                    _data.writeInt(requestCode);
                    // The PendingIntent is the last field, behind its presence flag; the Stub
                    // reads it only when that flag is nonzero.
                    if (pi != null) {
                        _data.writeInt(1);
                        pi.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_createPendingIntentProxy, _data, _reply, 0);
                    _reply.readException();
                    // The result may be a different PendingIntent from pi, or null when the flag
                    // reads 0.
                    return _reply.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createSystemNotificationChannel(NotificationChannel channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null channel is sent as 0 and reaches the implementation as null.
                    if (channel != null) {
                        _data.writeInt(1);
                        channel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_createSystemNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public StubNotification enqueueNotificationWithTag(String pkg, int id, String tag, Notification notification, ComponentName component, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkg);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    if (notification != null) {
                        _data.writeInt(1);
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The token binder is written as is; a null token is allowed and arrives as
                    // null.
                    _data.writeStrongBinder(token);
                    mRemote.transact(TRANSACTION_enqueueNotificationWithTag, _data, _reply, 0);
                    _reply.readException();
                    // Parsed with StubNotification.CREATOR, which must read exactly what
                    // StubNotification.writeToParcel wrote on the Stub side.
                    return _reply.readInt() != 0 ? StubNotification.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public OriNotification getOriNotification(int id, String stubTag, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeString(stubTag);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getOriNotification, _data, _reply, 0);
                    _reply.readException();
                    // Same rule for OriNotification: its CREATOR must match its writeToParcel
                    // field for field.
                    return _reply.readInt() != 0 ? OriNotification.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public NotificationChannel getSystemNotificationChannel(String channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channelId);
                    mRemote.transact(TRANSACTION_getSystemNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                    // Null when the remote side found no channel for channelId and wrote only 0.
                    return _reply.readInt() != 0 ? NotificationChannel.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isSystemChannelGroupExist(String groupId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(groupId);
                    mRemote.transact(TRANSACTION_isSystemChannelGroupExist, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int is taken as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopServiceForegroundNotification(ComponentName component, boolean remove) throws RemoteException {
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
                    // remove is written as 1 or 0 after the component block, matching the Stub's
                    // read order.
                    _data.writeInt(remove ? 1 : 0);
                    mRemote.transact(TRANSACTION_stopServiceForegroundNotification, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

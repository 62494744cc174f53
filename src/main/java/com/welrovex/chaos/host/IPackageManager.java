/*
 * Defines a binder interface through which callers query and change the host's records of plugin
 * packages and their components, together with the two classes that carry those calls between
 * processes. A caller turns an IBinder into an IPackageManager with Stub.asInterface. A binder in
 * the same process yields the implementing Stub itself, and any other binder is wrapped in a
 * Proxy. Each Proxy method writes the descriptor token and its arguments into a Parcel in a fixed
 * order, transacts under a numeric code, and then reads back an exception marker and the result.
 * Stub.onTransact reads the same fields in the same order, calls the concrete implementation and
 * writes the reply. The two sides share nothing but the descriptor, the codes and each method's
 * field order, so a change to one side must be mirrored on the other.
 */
package com.welrovex.chaos.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.chaos.parcel.VParceledListSlice;

import java.util.List;

/**
 * The host's package manager: the installed plugins' packages and components.
 */
public interface IPackageManager extends IInterface {
    /**
     * No value comes back, but over a Proxy the caller still blocks until the remote side has run
     * the call. This is because the transact flag is 0 rather than one-way, and the reply is then
     * checked for a recorded exception.
     */
    void setComponentEnabledSetting(ComponentName component, int newState) throws RemoteException;
    /**
     * Over a Proxy the boolean result travels as an int, 1 for true and 0 for false. The component
     * and the intent may each be null, which the wire format carries as a 0 marker.
     */
    boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) throws RemoteException;
    int checkPermission(String permission, String pkgName) throws RemoteException;
    /**
     * Component-keyed lookups such as this one may return null. The Stub then writes a 0 marker in
     * place of a parcelled object, and the Proxy hands null back to its caller.
     */
    ActivityInfo getActivityInfo(ComponentName component, int flags) throws RemoteException;
    ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException;
    int getComponentEnabledSetting(ComponentName component) throws RemoteException;
    /**
     * The result is a VParceledListSlice rather than a plain List. The slice is written with its
     * own writeToParcel and rebuilt through its CREATOR, behind the same 1/0 null marker used for
     * single objects.
     */
    VParceledListSlice getInstalledApplications(int flags) throws RemoteException;
    VParceledListSlice getInstalledPackages(int flags) throws RemoteException;
    /**
     * The uid goes over the wire as a bare int. The String result crosses with writeString and
     * readString, which carry null without a separate marker.
     */
    String getNameForCUid(int uid) throws RemoteException;
    PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException;
    int getPackageUid(String packageName) throws RemoteException;
    /**
     * A null array survives the trip through writeStringArray and createStringArray as null, so
     * callers must handle both null and an empty array.
     */
    String[] getPackagesForCUid(int uid) throws RemoteException;
    PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException;
    ProviderInfo getProviderInfo(ComponentName component, int flags) throws RemoteException;
    ActivityInfo getReceiverInfo(ComponentName component, int flags) throws RemoteException;
    /**
     * ReceiverInfo objects cross the binder through writeTypedList and ReceiverInfo.CREATOR. That
     * type must therefore stay Parcelable and keep a CREATOR whose read order matches its
     * writeToParcel.
     */
    List<ReceiverInfo> getReceiverInfos(String packageName, String processName) throws RemoteException;
    ServiceInfo getServiceInfo(ComponentName component, int flags) throws RemoteException;
    VParceledListSlice queryContentProviders(String processName, int uid) throws RemoteException;
    /**
     * All four queryIntent methods share one wire layout: the intent behind a null marker, then
     * resolvedType, then flags. Results return as typed lists, which can be null when the
     * implementation returns null.
     */
    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException;
    /**
     * Keyed by an authority string instead of a ComponentName, so no null marker is written for
     * the argument. A null authority is carried by writeString itself.
     */
    ProviderInfo resolveContentProvider(String authority, int flags) throws RemoteException;
    /**
     * Uses the same argument layout as queryIntentActivities, but returns a single ResolveInfo
     * behind a null marker instead of a list.
     */
    ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException;
    ResolveInfo resolveService(Intent intent, String resolvedType, int flags) throws RemoteException;

    /**
     * Receiving side of the interface. A concrete subclass implements the methods, and onTransact
     * unpacks each incoming Parcel and calls them on the thread that delivered the transaction.
     */
    abstract class Stub extends Binder implements IPackageManager {
        /**
         * Written first into every request by the Proxy, checked by enforceInterface in each Stub
         * case, and used as the key for attachInterface and queryLocalInterface. Both sides must
         * use the identical string, or each call fails the interface check.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IPackageManager";
        /**
         * These codes number the methods consecutively from 1 to 25, which is Binder's first user
         * transaction code. Proxy and Stub pick a method only by these numbers, so renumbering or
         * reordering them on one side alone would route calls to the wrong case.
         */
        static final int TRANSACTION_setComponentEnabledSetting = 1;
        static final int TRANSACTION_activitySupportsIntent = 2;
        static final int TRANSACTION_checkPermission = 3;
        static final int TRANSACTION_getActivityInfo = 4;
        static final int TRANSACTION_getApplicationInfo = 5;
        static final int TRANSACTION_getComponentEnabledSetting = 6;
        static final int TRANSACTION_getInstalledApplications = 7;
        static final int TRANSACTION_getInstalledPackages = 8;
        static final int TRANSACTION_getNameForCUid = 9;
        static final int TRANSACTION_getPackageInfo = 10;
        static final int TRANSACTION_getPackageUid = 11;
        static final int TRANSACTION_getPackagesForCUid = 12;
        static final int TRANSACTION_getPermissionGroupInfo = 13;
        static final int TRANSACTION_getProviderInfo = 14;
        static final int TRANSACTION_getReceiverInfo = 15;
        static final int TRANSACTION_getReceiverInfos = 16;
        static final int TRANSACTION_getServiceInfo = 17;
        static final int TRANSACTION_queryContentProviders = 18;
        static final int TRANSACTION_queryIntentActivities = 19;
        static final int TRANSACTION_queryIntentContentProviders = 20;
        static final int TRANSACTION_queryIntentReceivers = 21;
        static final int TRANSACTION_queryIntentServices = 22;
        static final int TRANSACTION_resolveContentProvider = 23;
        static final int TRANSACTION_resolveIntent = 24;
        static final int TRANSACTION_resolveService = 25;

        /**
         * attachInterface registers this object under DESCRIPTOR. A later queryLocalInterface on
         * the same binder can then return it, which lets asInterface skip the Proxy for in-process
         * callers.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, so callers must check the result. A binder whose local
         * interface is an IPackageManager is returned as is, with no marshalling on later calls.
         * Any other binder gets a fresh Proxy, with no caching between calls.
         */
        public static IPackageManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a binder created in this process by attachInterface answers this query. A
            // remote binder returns null, and the instanceof test then fails.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPackageManager) {
                return (IPackageManager) local;
            }
            return new Proxy(binder);
        }

        /**
         * The Stub is itself the Binder, so the object that implements the methods is also the one
         * handed to other processes.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the transaction code. Each case checks the token, reads the arguments in
         * the exact order the matching Proxy method wrote them, calls the implementation, writes
         * the no-exception marker, writes the result and returns true to report the code as
         * handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // A reserved framework code that asks which interface this binder implements. It
                // carries no token to enforce, so the case only writes the descriptor back.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setComponentEnabledSetting: {
                    // Reads the token that Proxy wrote with writeInterfaceToken and throws
                    // SecurityException when it does not equal DESCRIPTOR. This keeps a Parcel
                    // meant for another interface from being read as arguments here.
                    data.enforceInterface(DESCRIPTOR);
                    // An int marker precedes each Parcelable argument: 0 means null, and any other
                    // value means an object follows. For example, a Proxy call with a null
                    // component writes 0 and then newState, so this line yields null and the next
                    // readInt gets newState.
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _newState = data.readInt();
                    this.setComponentEnabledSetting(_component, _newState);
                    // The reply must start with this marker because every Proxy method calls
                    // readException before reading anything else. Writing the result first would
                    // make the Proxy misread it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_activitySupportsIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    // The string is read after the intent, since Proxy writes component, intent
                    // and then resolvedType. A null resolvedType arrives as null.
                    String _resolvedType = data.readString();
                    boolean _result = this.activitySupportsIntent(_component, _intent, _resolvedType);
                    reply.writeNoException();
                    // A boolean is sent as 1 or 0, and Proxy turns it back with readInt() != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_checkPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _permission = data.readString();
                    String _pkgName = data.readString();
                    // Both strings are passed through unchecked, so the implementation receives
                    // nulls as they were sent.
                    int _result = this.checkPermission(_permission, _pkgName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getActivityInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _flags = data.readInt();
                    ActivityInfo _result = this.getActivityInfo(_component, _flags);
                    reply.writeNoException();
                    // A nullable result gets the same marker scheme as the arguments: 1 followed
                    // by the object, or 0 alone. The Proxy reads the marker before choosing
                    // whether to call CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getApplicationInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _flags = data.readInt();
                    ApplicationInfo _result = this.getApplicationInfo(_packageName, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The result is a plain int, so no marker is needed. The component argument still
                // travels behind one.
                case TRANSACTION_getComponentEnabledSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _result = this.getComponentEnabledSetting(_component);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getInstalledApplications: {
                    data.enforceInterface(DESCRIPTOR);
                    int _flags = data.readInt();
                    VParceledListSlice _result = this.getInstalledApplications(_flags);
                    reply.writeNoException();
                    // The slice is written only when non-null. Its contents are serialised by
                    // VParceledListSlice itself.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getInstalledPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    int _flags = data.readInt();
                    VParceledListSlice _result = this.getInstalledPackages(_flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The uid is the only argument, so no marker or flags follow it.
                case TRANSACTION_getNameForCUid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _uid = data.readInt();
                    String _result = this.getNameForCUid(_uid);
                    reply.writeNoException();
                    // writeString accepts null, so a lookup that finds nothing can return null
                    // without a marker.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getPackageInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _flags = data.readInt();
                    PackageInfo _result = this.getPackageInfo(_packageName, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Returns a plain int, so whatever value the implementation chooses for an unknown
                // package reaches the caller unchanged.
                case TRANSACTION_getPackageUid: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _result = this.getPackageUid(_packageName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPackagesForCUid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _uid = data.readInt();
                    String[] _result = this.getPackagesForCUid(_uid);
                    reply.writeNoException();
                    // writeStringArray writes a length of -1 for a null array, and Proxy's
                    // createStringArray then returns null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getPermissionGroupInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    int _flags = data.readInt();
                    PermissionGroupInfo _result = this.getPermissionGroupInfo(_name, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Uses the same layout as getActivityInfo, with the component behind a marker and
                // then flags, but answers with a ProviderInfo.
                case TRANSACTION_getProviderInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _flags = data.readInt();
                    ProviderInfo _result = this.getProviderInfo(_component, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Returns an ActivityInfo even though it is keyed to a receiver. Proxy therefore
                // rebuilds the reply with ActivityInfo.CREATOR, and the types on both sides must
                // stay in step.
                case TRANSACTION_getReceiverInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _flags = data.readInt();
                    ActivityInfo _result = this.getReceiverInfo(_component, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Two plain strings come in, with no marker and no flags. The list result needs no
                // marker because writeTypedList encodes null as a length of -1.
                case TRANSACTION_getReceiverInfos: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    String _processName = data.readString();
                    List<ReceiverInfo> _result = this.getReceiverInfos(_packageName, _processName);
                    reply.writeNoException();
                    // Each element is written with its own writeToParcel after a per-element null
                    // marker. Proxy reads them back with
                    // createTypedArrayList(ReceiverInfo.CREATOR).
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getServiceInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    int _flags = data.readInt();
                    ServiceInfo _result = this.getServiceInfo(_component, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The process name comes before the uid, matching the Proxy's write order. The
                // slice result follows the nullable-object scheme.
                case TRANSACTION_queryContentProviders: {
                    data.enforceInterface(DESCRIPTOR);
                    String _processName = data.readString();
                    int _uid = data.readInt();
                    VParceledListSlice _result = this.queryContentProviders(_processName, _uid);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // The four queryIntent cases are identical except for the implementation method
                // they call. Each reads the intent behind a marker, then resolvedType, then flags.
                case TRANSACTION_queryIntentActivities: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    List<ResolveInfo> _result = this.queryIntentActivities(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    // A null list is sent as length -1 and comes back null, while an empty list
                    // comes back empty. The two stay distinct for the caller.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_queryIntentContentProviders: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    List<ResolveInfo> _result = this.queryIntentContentProviders(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_queryIntentReceivers: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    List<ResolveInfo> _result = this.queryIntentReceivers(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_queryIntentServices: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    List<ResolveInfo> _result = this.queryIntentServices(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                // The authority string is read with no marker before it, because strings carry
                // their own null encoding.
                case TRANSACTION_resolveContentProvider: {
                    data.enforceInterface(DESCRIPTOR);
                    String _authority = data.readString();
                    int _flags = data.readInt();
                    ProviderInfo _result = this.resolveContentProvider(_authority, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // resolveIntent and resolveService share this layout and differ only in the
                // implementation method called.
                case TRANSACTION_resolveIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    ResolveInfo _result = this.resolveIntent(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_resolveService: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    String _resolvedType = data.readString();
                    int _flags = data.readInt();
                    ResolveInfo _result = this.resolveService(_intent, _resolvedType, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Other codes, such as the framework's reserved ones, fall through to Binder's own
                // handling, which returns false for codes it does not know.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calling side, used when the binder belongs to another process. Each method packs its
         * arguments, blocks in transact, and unpacks the reply in the order the Stub wrote it.
         */
        private static class Proxy implements IPackageManager {
            /**
             * The remote binder that every call transacts with. It is set once in the constructor
             * and never replaced.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder rather than this object, so passing the interface
             * on sends the real binder.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Shows the pattern every Proxy method follows: obtain two pooled Parcels, write the
             * token and arguments, transact, read the exception marker, read the result, and
             * recycle both Parcels.
             */
            @Override
            public void setComponentEnabledSetting(ComponentName component, int newState) throws RemoteException {
                // Both Parcels come from the framework pool. The finally block recycles them even
                // when transact or readException throws, so an error does not leak them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because the Stub calls enforceInterface before
                    // reading any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (component != null) {
                        _data.writeInt(1);
                        component.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after the component marker and the component, which is the order the
                    // Stub reads them in. Swapping these writes would make the Stub read component
                    // bytes as the state.
                    _data.writeInt(newState);
                    // Flag 0 makes the call synchronous, so transact returns only after the remote
                    // onTransact has filled _reply.
                    mRemote.transact(TRANSACTION_setComponentEnabledSetting, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded in the reply. A void method
                    // has nothing further to read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes two marked Parcelables followed by a string. For example, a non-null
             * component and a null intent produce 1, the component's fields, 0, and then
             * resolvedType.
             */
            @Override
            public boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) throws RemoteException {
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
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // No marker is needed, because writeString itself records null.
                    _data.writeString(resolvedType);
                    mRemote.transact(TRANSACTION_activitySupportsIntent, _data, _reply, 0);
                    _reply.readException();
                    // Reads the 1 or 0 that the Stub wrote for the boolean.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Two strings are written, and a plain int is read back after the exception check.
             */
            @Override
            public int checkPermission(String permission, String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(permission);
                    _data.writeString(pkgName);
                    mRemote.transact(TRANSACTION_checkPermission, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null component is sent as a lone 0, and the remote implementation receives null
             * for it.
             */
            @Override
            public ActivityInfo getActivityInfo(ComponentName component, int flags) throws RemoteException {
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
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getActivityInfo, _data, _reply, 0);
                    _reply.readException();
                    // The marker decides whether a full ActivityInfo follows. A reply of 0 returns
                    // null without touching CREATOR.
                    return _reply.readInt() != 0 ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A package name and flags are written, and a nullable ApplicationInfo is read back.
             */
            @Override
            public ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getApplicationInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ApplicationInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the component travels, behind its marker, and a plain int returns with no
             * marker.
             */
            @Override
            public int getComponentEnabledSetting(ComponentName component) throws RemoteException {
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
                    mRemote.transact(TRANSACTION_getComponentEnabledSetting, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The flags int is the only argument. The reply is a marker followed, when non-zero,
             * by a slice.
             */
            @Override
            public VParceledListSlice getInstalledApplications(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getInstalledApplications, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilding the slice through VParceledListSlice.CREATOR must match the way
                    // the Stub's writeToParcel laid it out.
                    return _reply.readInt() != 0 ? VParceledListSlice.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Uses the same layout as getInstalledApplications and differs only in the transaction
             * code.
             */
            @Override
            public VParceledListSlice getInstalledPackages(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getInstalledPackages, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? VParceledListSlice.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The uid goes out as an int, and a nullable String comes back.
             */
            @Override
            public String getNameForCUid(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_getNameForCUid, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the Stub wrote a null string.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Uses the same request and reply shape as getApplicationInfo, but rebuilds a
             * PackageInfo.
             */
            @Override
            public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getPackageInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? PackageInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A plain int result is read after the exception marker.
             */
            @Override
            public int getPackageUid(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getPackageUid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A uid goes out, and a string array, possibly null, comes back.
             */
            @Override
            public String[] getPackagesForCUid(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_getPackagesForCUid, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the Stub sent a null array, which it marks with length -1.
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the name and flags, then reads a marked PermissionGroupInfo.
             */
            @Override
            public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getPermissionGroupInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? PermissionGroupInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the component behind its marker and then flags, and reads a marked
             * ProviderInfo.
             */
            @Override
            public ProviderInfo getProviderInfo(ComponentName component, int flags) throws RemoteException {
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
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getProviderInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The reply is rebuilt as an ActivityInfo to match the type the Stub wrote for this
             * code.
             */
            @Override
            public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws RemoteException {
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
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getReceiverInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ActivityInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the package name before the process name, the order the Stub reads them in.
             */
            @Override
            public List<ReceiverInfo> getReceiverInfos(String packageName, String processName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(processName);
                    mRemote.transact(TRANSACTION_getReceiverInfos, _data, _reply, 0);
                    _reply.readException();
                    // Returns null if the Stub wrote a null list. Otherwise each element is
                    // rebuilt with ReceiverInfo.CREATOR.
                    return _reply.createTypedArrayList(ReceiverInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the component behind its marker and then flags, and reads a marked
             * ServiceInfo.
             */
            @Override
            public ServiceInfo getServiceInfo(ComponentName component, int flags) throws RemoteException {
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
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_getServiceInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ServiceInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the process name and then the uid, and reads a marked slice.
             */
            @Override
            public VParceledListSlice queryContentProviders(String processName, int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(processName);
                    _data.writeInt(uid);
                    mRemote.transact(TRANSACTION_queryContentProviders, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? VParceledListSlice.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the intent behind its marker, then resolvedType, then flags, matching the
             * Stub's TRANSACTION_queryIntentActivities case.
             */
            @Override
            public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_queryIntentActivities, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds each ResolveInfo through its CREATOR, and the result is null when
                    // the Stub wrote a null list.
                    return _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shares the queryIntent layout and differs only in the transaction code sent.
             */
            @Override
            public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_queryIntentContentProviders, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shares the queryIntent layout, so the Stub case for receivers reads the same three
             * fields.
             */
            @Override
            public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_queryIntentReceivers, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shares the queryIntent layout, and a null intent is sent as a lone 0 before
             * resolvedType.
             */
            @Override
            public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_queryIntentServices, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the authority and then flags, and reads a marked ProviderInfo.
             */
            @Override
            public ProviderInfo resolveContentProvider(String authority, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(authority);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_resolveContentProvider, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Uses the same argument order as the queryIntent methods, but reads a single marked
             * ResolveInfo instead of a list.
             */
            @Override
            public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_resolveIntent, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker means nothing matched, and null is returned without reading
                    // further.
                    return _reply.readInt() != 0 ? ResolveInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Has the same wire layout as resolveIntent and differs only in the transaction code.
             */
            @Override
            public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(resolvedType);
                    _data.writeInt(flags);
                    mRemote.transact(TRANSACTION_resolveService, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the ResolveInfo only when the marker is non-zero, and returns null
                    // otherwise.
                    return _reply.readInt() != 0 ? ResolveInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

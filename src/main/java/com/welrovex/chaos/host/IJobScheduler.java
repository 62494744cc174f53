/*
 * Binder interface through which jobs in another process are scheduled, queried and cancelled,
 * keyed by user id, package name and job id, plus a second set of calls that take raw JobInfo and
 * JobWorkItem objects or bare ids. Proxy turns each call into a blocking transact with its own
 * code. Stub.onTransact reads the arguments back in the same order, calls the abstract method and
 * writes any result after the no-exception marker. asInterface returns the local object when one
 * is attached to the binder and a Proxy otherwise. Nullable parcelables travel behind a 1/0
 * presence int, and lists as typed lists.
 */
package com.welrovex.chaos.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import java.util.List;

/**
 * The host's job scheduler for plugin jobs.
 */
public interface IJobScheduler extends IInterface {
    int scheduleJob(int userId, String packageName, int callerJobId, String serviceName, PersistableBundle extras) throws RemoteException;
    JobInfo getPendingJob(int userId, String packageName, int jobId) throws RemoteException;
    List<JobInfo> getAllPendingJobs(int userId, String packageName) throws RemoteException;
    int cancelJob(int userId, String packageName, int jobId) throws RemoteException;
    void cancelJobs(int userId, String packageName) throws RemoteException;
    void checkAllPendingJobs(int userId) throws RemoteException;
    int proxyEnqueue(JobInfo job, JobWorkItem work) throws RemoteException;
    void proxyCancelJob(int id) throws RemoteException;
    void proxyCancelJobs() throws RemoteException;
    void proxyJobSchedule(JobInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IJobScheduler {
        /**
         * Token written at the head of every request; enforceInterface on the Stub side rejects a
         * request whose token differs.
         */
        private static final String DESCRIPTOR = "com.welrovex.chaos.host.IJobScheduler";
        /**
         * Codes run 1 to 10 from IBinder.FIRST_CALL_TRANSACTION; caller and callee must agree on
         * each number, so codes are reordered or inserted only on both sides at once.
         */
        static final int TRANSACTION_scheduleJob = 1;
        static final int TRANSACTION_getPendingJob = 2;
        static final int TRANSACTION_getAllPendingJobs = 3;
        static final int TRANSACTION_cancelJob = 4;
        static final int TRANSACTION_cancelJobs = 5;
        static final int TRANSACTION_checkAllPendingJobs = 6;
        static final int TRANSACTION_proxyEnqueue = 7;
        static final int TRANSACTION_proxyCancelJob = 8;
        static final int TRANSACTION_proxyCancelJobs = 9;
        static final int TRANSACTION_proxyJobSchedule = 10;

        public Stub() {
            // Attaching under DESCRIPTOR is what lets queryLocalInterface find this object within
            // its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IJobScheduler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same-process callers get the implementation itself, so their arguments are passed
            // directly instead of being copied through a Parcel.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IJobScheduler) {
                return (IJobScheduler) local;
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
                case TRANSACTION_scheduleJob: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    String _packageName = data.readString();
                    int _callerJobId = data.readInt();
                    String _serviceName = data.readString();
                    // Read order for scheduleJob is userId, packageName, callerJobId, serviceName,
                    // then a presence int and the bundle; it must mirror Proxy.scheduleJob.
                    PersistableBundle _extras = data.readInt() != 0 ? PersistableBundle.CREATOR.createFromParcel(data) : null;
                    int _result = this.scheduleJob(_userId, _packageName, _callerJobId, _serviceName, _extras);
                    // The result int follows the no-exception marker, which is where Proxy's
                    // readException leaves the read position before its readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPendingJob: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    String _packageName = data.readString();
                    int _jobId = data.readInt();
                    JobInfo _result = this.getPendingJob(_userId, _packageName, _jobId);
                    reply.writeNoException();
                    // A null JobInfo is sent as a single 0 so the Proxy returns null; otherwise 1
                    // followed by the JobInfo fields.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAllPendingJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    String _packageName = data.readString();
                    List<JobInfo> _result = this.getAllPendingJobs(_userId, _packageName);
                    reply.writeNoException();
                    // writeTypedList writes the element count first, -1 for a null list, so the
                    // Proxy's createTypedArrayList returns null for null and an empty list for an
                    // empty one.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_cancelJob: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    String _packageName = data.readString();
                    int _jobId = data.readInt();
                    int _result = this.cancelJob(_userId, _packageName, _jobId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_cancelJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    String _packageName = data.readString();
                    this.cancelJobs(_userId, _packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkAllPendingJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    this.checkAllPendingJobs(_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_proxyEnqueue: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two independent presence flags: job and work may each be null on their own,
                    // e.g. job set and work null arrives as 1, JobInfo fields, 0.
                    JobInfo _job = data.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(data) : null;
                    JobWorkItem _work = data.readInt() != 0 ? JobWorkItem.CREATOR.createFromParcel(data) : null;
                    int _result = this.proxyEnqueue(_job, _work);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_proxyCancelJob: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike cancelJob, this takes only an id, with no user or package, and
                    // returns nothing.
                    int _id = data.readInt();
                    this.proxyCancelJob(_id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_proxyCancelJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments are read; the token check is the whole request body.
                    this.proxyCancelJobs();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_proxyJobSchedule: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null info reaches the implementation as null, since the Proxy then sends
                    // only a 0.
                    JobInfo _info = data.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(data) : null;
                    this.proxyJobSchedule(_info);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unlisted codes are left to Binder, which handles the framework's own codes
                    // and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IJobScheduler {
            /**
             * Remote binder that every method of this Proxy transacts on.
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
            public int scheduleJob(int userId, String packageName, int callerJobId, String serviceName, PersistableBundle extras) throws RemoteException {
                // Parcels come from a shared pool; the finally block hands both back even when
                // transact throws RemoteException.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeString(packageName);
                    _data.writeInt(callerJobId);
                    _data.writeString(serviceName);
                    // With extras null the request ends with 0; with extras it ends with 1 and the
                    // bundle, which the Stub tells apart by testing the flag.
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 means a synchronous call: the thread waits for the Stub to return
                    // before reading _reply.
                    mRemote.transact(TRANSACTION_scheduleJob, _data, _reply, 0);
                    // Must come before readInt: it consumes the exception header and rethrows any
                    // exception the Stub reported, so the int is read only on success.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public JobInfo getPendingJob(int userId, String packageName, int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeString(packageName);
                    _data.writeInt(jobId);
                    mRemote.transact(TRANSACTION_getPendingJob, _data, _reply, 0);
                    _reply.readException();
                    // A 0 here means the remote method returned null, and nothing further was
                    // written.
                    return _reply.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<JobInfo> getAllPendingJobs(int userId, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_getAllPendingJobs, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the Stub side returned a null list, else a new list built
                    // with JobInfo.CREATOR.
                    return _reply.createTypedArrayList(JobInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int cancelJob(int userId, String packageName, int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeString(packageName);
                    _data.writeInt(jobId);
                    mRemote.transact(TRANSACTION_cancelJob, _data, _reply, 0);
                    _reply.readException();
                    // Passes on whatever int the Stub's cancelJob returned; this class gives the
                    // value no meaning of its own.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelJobs(int userId, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeString(packageName);
                    mRemote.transact(TRANSACTION_cancelJobs, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkAllPendingJobs(int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_checkAllPendingJobs, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int proxyEnqueue(JobInfo job, JobWorkItem work) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // job and work are flagged separately so the Stub can tell which of the two
                    // was null.
                    if (job != null) {
                        _data.writeInt(1);
                        job.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (work != null) {
                        _data.writeInt(1);
                        work.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_proxyEnqueue, _data, _reply, 0);
                    _reply.readException();
                    // The int returned by the remote proxyEnqueue, read only after readException
                    // succeeded.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void proxyCancelJob(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(TRANSACTION_proxyCancelJob, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void proxyCancelJobs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_proxyCancelJobs, _data, _reply, 0);
                    // Even with no arguments or result, the call blocks and still rethrows a
                    // remote exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void proxyJobSchedule(JobInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null info is sent as just 0; the Stub then passes null to
                    // proxyJobSchedule.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_proxyJobSchedule, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

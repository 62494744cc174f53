/*
 * Receives jobs that the system JobScheduler starts on this stub service and runs them in the
 * plugin's own JobService. The binder from onBind looks up the system job id in
 * VJobSchedulerService, binds the plugin service with a JobServiceProxy, and rewrites the
 * JobParameters so the plugin sees its own job id and calls back into the proxy. The proxy maps
 * each callback back to the system job id and callback. mJobServices, keyed by system job id and
 * locked on itself for start, stop and unbind, holds one proxy per running job until
 * unbindJobService removes it. onCreate creates the scheduler and the map, so it must run before
 * any binder call.
 */
package com.welrovex.chaos.plugin.stub;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.am.VActivityManagerService;
import com.welrovex.chaos.host.job.JobStub;
import com.welrovex.chaos.host.job.OriJob;
import com.welrovex.chaos.host.job.VJobSchedulerService;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *     把系统调度的任务分发给插件JobService的stub Service
 * </p>
 */
@TargetApi(21)
public class StubJob extends Service
{
    /**
     * Used to cancel system jobs that no longer have a valid virtual job behind them.
     */
    public JobScheduler mJobScheduler;
    /**
     * Key is the system job id read before the parameters are rewritten; an entry is added only
     * after bindService succeeded.
     */
    public Map<Integer, JobServiceProxy> mJobServices;

    private IJobService mJobDispatcher = new IJobService.Stub() {

        /**
         * Service收到启动任务请求
         */
        @Override
        public void startJob(JobParameters params) {

            // Captured before the parameters are rewritten further down, so it stays the system's
            // id.
            int jobId = params.getJobId();
            // The callback binder sits in a hidden JobParameters field and is read reflectively.
            IJobCallback callback = IJobCallback.Stub.asInterface(ref.android.app.job.JobParameters.callback.get(params));

            Pair<JobStub , OriJob> pair = VJobSchedulerService.get().getJob(jobId);

            // Unknown job: report it as not started and cancel it in the system, so it is not
            // scheduled again.
            if (pair == null) {     // 没有该任务，撤销任务
                discardJob(callback, jobId);
                mJobScheduler.cancel(jobId);
                return;
            }

            // The plugin is not running: the job is reported as not started, but the system job
            // stays scheduled for later runs.
            if (!VActivityManagerService.get().isPluginRunning(pair.first.packageName)) {      // 插件未运行，丢弃该任务
                discardJob(callback, jobId);
                return;
            }

            // The lookup and the insert happen under one lock, so a second start for the same
            // system id while a proxy exists is refused in the else branch.
            synchronized (mJobServices) {
                if (mJobServices.get(jobId) == null) {       // STUB资源池中不存在该任务，重新申请

                    JobServiceProxy serviceProxy = new JobServiceProxy(jobId, callback, params);
                    // The same params object is kept by the proxy and later passed to the plugin,
                    // so the plugin sees its virtual job id and its callbacks reach the proxy,
                    // which maps them back to mRealJobId.
                    ref.android.app.job.JobParameters.jobId.set(params, pair.first.jobId);
                    ref.android.app.job.JobParameters.callback.set(params, serviceProxy.asBinder());    // 重新构造回调

                    if (bindJobService(pair.first, pair.second, serviceProxy)) {
                        mJobServices.put(jobId, serviceProxy);
                    } else {
                        // A failed bind removes the job everywhere: it is reported to the system,
                        // cancelled there, and cancelled in the virtual scheduler.
                        discardJob(callback, jobId);
                        mJobScheduler.cancel(jobId);
                        VJobSchedulerService.get().cancelJob(pair.first.userId,
                                pair.first.packageName, pair.first.jobId);
                    }
                } else {
                    discardJob(callback, jobId);
                }
            }
        }

        @Override
        public void stopJob(JobParameters params) {

            // The proxy is looked up under the lock but stopped outside it; forceStopJob takes the
            // lock again through unbindJobService.
            int jobId = params.getJobId();
            JobServiceProxy serviceProxy;

            synchronized (mJobServices) {
                serviceProxy = mJobServices.get(jobId);
            }

            if (serviceProxy != null) {
                serviceProxy.forceStopJob();
            }
        }

        // The network calls go to the plugin's job service of the job, when it is bound.
        @Override
        public void onNetworkChanged(JobParameters params) throws RemoteException {
            // A null service means the job is not running or the plugin service has not connected
            // yet, and then the call is dropped.
            IJobService service = boundJobService(params);
            if (service != null) {
                service.onNetworkChanged(params);
            }
        }

        @Override
        public void getTransferredDownloadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            IJobService service = boundJobService(params);
            if (service != null) {
                service.getTransferredDownloadBytes(params, item);
            }
        }

        @Override
        public void getTransferredUploadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
            IJobService service = boundJobService(params);
            if (service != null) {
                service.getTransferredUploadBytes(params, item);
            }
        }

        // Reads the map without the lock and returns mJobService, which stays null until
        // onServiceConnected.
        private IJobService boundJobService(JobParameters params) {
            JobServiceProxy proxy = mJobServices.get(params.getJobId());
            return proxy != null ? proxy.mJobService : null;
        }
    };

    /**
     * 绑定插件的JobService
     */
    public boolean bindJobService(JobStub vjobStub, OriJob origJob, JobServiceProxy serviceProxy) {
        // The bind goes through the core's context, not this service, so unbindJobService must
        // unbind through that same context.
        Intent intent = new Intent().setComponent(new ComponentName(vjobStub.packageName, origJob.serviceName));
        return ChaosCore.getInstance().getContext().bindService(intent, serviceProxy, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tells the system that the job did not start and is finished without rescheduling; a dead
     * callback is only logged.
     */
    public void discardJob(IJobCallback callback, int jobId) {
        try {
            callback.acknowledgeStartMessage(jobId, false);
            callback.jobFinished(jobId, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mJobDispatcher.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mJobScheduler = (JobScheduler)this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mJobServices = new HashMap<>();
    }

    /**
     * Can run more than once for one proxy, for example forceStopJob and then jobFinished in
     * onServiceDisconnected; the second unbindService throws and the exception is only logged.
     */
    public void unbindJobService(JobServiceProxy serviceProxy) {

        synchronized (mJobServices) {
            mJobServices.remove(serviceProxy.mRealJobId);

            try {
                ChaosCore.getInstance().getContext().unbindService(serviceProxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves as the job callback handed to the plugin and as the connection for binding the
     * plugin's JobService.
     */
    private class JobServiceProxy extends IJobCallback.Stub implements ServiceConnection {
        /**
         * System job id; every forwarded callback uses it in place of the jobId argument, which
         * carries the plugin's virtual id.
         */
        public int mRealJobId;
        private IJobCallback mRealCallback;
        private JobParameters mParameters;
        private IJobService mJobService;      // 原始通讯的service
        private boolean mCanceled;

        public JobServiceProxy(int jobId, IJobCallback callback, JobParameters parameters) {
            this.mRealJobId = jobId;
            this.mRealCallback = callback;
            this.mParameters = parameters;
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean mayStop) throws RemoteException {
            mRealCallback.acknowledgeStartMessage(mRealJobId, mayStop);
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) throws RemoteException {
            mRealCallback.acknowledgeStopMessage(mRealJobId, reschedule);
        }

        @Override
        public boolean completeWork(int jobId, int workId) throws RemoteException {
            return mRealCallback.completeWork(mRealJobId, workId);
        }

        /**
         * A null item means the work queue is empty, so the job is finished and unbound; any
         * failure does the same. The plugin gets null in both cases.
         */
        @Override
        public JobWorkItem dequeueWork(int jobId) {
            JobWorkItem workItem = null;

            try {
                workItem = mRealCallback.dequeueWork(mRealJobId);

                if (workItem == null) {
                    jobFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                jobFinished();
            }

            return workItem;
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes) throws RemoteException {
            mRealCallback.acknowledgeGetTransferredDownloadBytesMessage(mRealJobId, workId, transferredBytes);
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes) throws RemoteException {
            mRealCallback.acknowledgeGetTransferredUploadBytesMessage(mRealJobId, workId, transferredBytes);
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) throws RemoteException {
            mRealCallback.updateEstimatedNetworkBytes(mRealJobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) throws RemoteException {
            mRealCallback.updateTransferredNetworkBytes(mRealJobId, item, downloadBytes, uploadBytes);
        }

        @Override
        public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy) throws RemoteException {
            mRealCallback.setNotification(mRealJobId, notificationId, notification, jobEndNotificationPolicy);
        }

        /**
         * Asks a connected plugin service to stop and then unbinds; the system callback is not
         * told the job finished.
         */
        public void forceStopJob() {
            mCanceled = true;

            if (mJobService != null) {
                try {
                    mJobService.stopJob(mParameters);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            unbindJobService(JobServiceProxy.this);
        }

        /**
         * The plugin's own jobFinished is forwarded with its reschedule choice but does not
         * unbind; only the private jobFinished below unbinds.
         */
        @Override
        public void jobFinished(int jobId, boolean reschedule) throws RemoteException {
            mRealCallback.jobFinished(mRealJobId, reschedule);
        }

        // 插件的JobService已连接
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Null here means no usable binder: the job is stopped, reported as finished and
            // unbound.
            mJobService = IJobService.Stub.asInterface(service);
            if (mJobService == null) {
                forceStopJob();
                jobFinished();
                return;
            }

            try {
                // The plugin receives the params rewritten in startJob; if the call fails, the job
                // is finished without reschedule and unbound.
                mJobService.startJob(mParameters);
            } catch (RemoteException e) {
                jobFinished();
                unbindJobService(JobServiceProxy.this);
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared first, so forceStopJob skips stopJob, and boundJobService returns null from
            // now on.
            mJobService = null;

            try {
                forceStopJob();
                jobFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unbinds in finally, so the proxy leaves mJobServices even when the system callback is
         * dead.
         */
        private void jobFinished() {
            try {
                mRealCallback.jobFinished(mRealJobId, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbindJobService(JobServiceProxy.this);
            }
        }
    }
}

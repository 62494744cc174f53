/*
 * Routes job-scheduling calls from the plugin to the IJobScheduler that ServiceProxy resolves,
 * fetching the interface again on each call. Every method catches RemoteException, prints it and
 * falls back to a default: 0, an empty list, null or the caller's job id. The query and cancel
 * methods that work by package first read the plugin Application from PluginImpl and skip the
 * remote call when there is none. Those calls pass user 0 and that application's package name, so
 * they act only on the current plugin's jobs.
 */
package com.welrovex.chaos.plugin.account;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.host.IJobScheduler;
import com.welrovex.chaos.plugin.PluginImpl;

import java.util.ArrayList;
import java.util.List;

public class JobSchedulerProxy {

    private final static JobSchedulerProxy instance = new JobSchedulerProxy();

    public static JobSchedulerProxy getInstance() {
        return instance;
    }

    public IJobScheduler getJobScheduler() {
        return ServiceProxy.getInterface(IJobScheduler.class);
    }

    public void cancelProxyJob(int jobId) {
        try {
            getJobScheduler().proxyCancelJob(jobId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void cancelAllProxyJobs() {
        try {
            getJobScheduler().proxyCancelJobs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at 0, which is what callers get when the remote call throws.
     */
    public int enqueueProxyJob(JobInfo job, JobWorkItem work) {
        int ret = 0;
        try {
            ret = getJobScheduler().proxyEnqueue(job, work);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void scheduleProxyJob(JobInfo job) {
        try {
            getJobScheduler().proxyJobSchedule(job);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public List<JobInfo> getAllPendingJobs2() {
        Application application = PluginImpl.get().getPluginApplication();
        if (application != null) {
            try {
                return getJobScheduler().getAllPendingJobs(0, application.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Reached when there is no plugin application or the call failed; callers get an empty
        // list rather than null.
        return new ArrayList<>();
    }

    public JobInfo getPendingJob2(int jobId) {
        Application application = PluginImpl.get().getPluginApplication();
        if (application != null) {
            try {
                return getJobScheduler().getPendingJob(0, application.getPackageName(), jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends user 0, the job's service component split into package and class name, its id and its
     * extras; JobInfo.getService must be non-null, and on RemoteException the job's own id is
     * returned in place of the scheduler's result.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int scheduleJob2(JobInfo job) {
        int jobId = job.getId();
        try {
            return getJobScheduler().scheduleJob(0,
                    job.getService().getPackageName(),
                    jobId,
                    job.getService().getClassName(),
                    job.getExtras());

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return jobId;
    }

    public void cancelJobs2() {
        Application application = PluginImpl.get().getPluginApplication();
        if (application != null) {
            try {
                getJobScheduler().cancelJobs(0, application.getPackageName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no plugin application, or when the call throws, the passed jobId itself comes back.
     */
    public int cancelJob2(int jobId) {
        Application application = PluginImpl.get().getPluginApplication();
        if (application != null) {
            try {
                return getJobScheduler().cancelJob(0, application.getPackageName(), jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return jobId;
    }

    /**
     * Passes only user 0; unlike the other queries it needs no plugin application.
     */
    public void checkAllPendingJobs2() {
        try {
            getJobScheduler().checkAllPendingJobs(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

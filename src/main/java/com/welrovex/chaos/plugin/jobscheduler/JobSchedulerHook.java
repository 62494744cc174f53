/*
 * Intercepts the job scheduler service so that plugin jobs are recorded by JobSchedulerProxy and
 * run through the host's StubJob service. Schedule and enqueue let the proxy assign a new id, then
 * overwrite the JobInfo's jobId and service fields by reflection before the job is scheduled.
 * Cancel, cancel-all and pending-job queries are answered by the proxy without calling the
 * service, and a few other calls get fixed results. The ids the proxy hands out are the state
 * these hooks share, so cancel and lookup work on ids produced by schedule or enqueue.
 */
package com.welrovex.chaos.plugin.jobscheduler;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.plugin.account.JobSchedulerProxy;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.stub.StubJob;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import ref.android.app.job.IJobScheduler;
import ref.android.content.pm.ParceledListSliceJBMR2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerHook extends ServiceHook {

    public JobSchedulerHook() {
        super(IJobScheduler.Stub.asInterface, "jobscheduler");
    }

    @Override
    public void hook() {
        // Only delegates; nothing beyond the base hook is installed here.
        super.hook();
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();

        addNamedHook("schedule", new ScheduleJobHook());
        addNamedHook("cancel", new CancelJobHook());
        addNamedHook("cancelAll", new CancelAllJobsHook());
        // From U on the manager's cancelAll and getAllPendingJobs call the namespace forms.
        addNamedHook("cancelAllInNamespace", new CancelAllJobsHook());

        addNamedHook("getAllPendingJobs", new AllPendingJobsHook());
        addNamedHook("getAllPendingJobsInNamespace", new AllPendingJobsHook());

        // scheduleAsPackage answers 0 and never reaches the service.
        addNamedHook("scheduleAsPackage", new ConstantResultHook(0));

        addNamedHook("getPendingJob", new PendingJobHook());
        addNamedHook("enqueue", new EnqueueJobHook());

        // Only on Q and later. Each result object is built once at registration, and the same
        // instance is returned on every call: an empty slice for snapshots and an empty list for
        // started jobs.
        if (BuildCompat.isQ()) {
            addNamedHook("getAllJobSnapshots", new ConstantResultHook(ParceledListSliceJBMR2.ctor.newInstance(new ArrayList<>())));
            addNamedHook("getStartedJobs", new ConstantResultHook(new ArrayList<>()));
        }
    }

    private static class ScheduleJobHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // From U on the job follows a namespace argument.
            JobInfo jobInfo = args == null ? null : ArgUtils.getFirst(args, JobInfo.class);
            // Without a JobInfo argument the call goes to the base invocation unchanged.
            if (jobInfo != null) {
                JobSchedulerProxy.getInstance().checkAllPendingJobs2();

                // The proxy sees the job before its service is overwritten. The id it returns
                // replaces the job's own, and the service becomes the host's StubJob so that the
                // system starts the host stub.
                ref.android.app.job.JobInfo.jobId.set(jobInfo, JobSchedulerProxy.getInstance().scheduleJob2(jobInfo));
                ref.android.app.job.JobInfo.service.set(jobInfo,
                        new ComponentName(getHostPackageName(), StubJob.class.getName()));

                // The proxy gets the already rewritten job.
                JobSchedulerProxy.getInstance().scheduleProxyJob(jobInfo);

                // 1 is the scheduler's success result; the real schedule call is never made.
                return 1;
            }
            return super.invokeOriginal(who, method, args);
        }

    }

    private static class CancelJobHook extends MethodHook {

        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // The first Integer argument is taken as the job id; a namespace String before it is
            // skipped.
            int index = args == null ? -1 : ArgUtils.indexOfType(args, Integer.class);
            if (index >= 0) {
                // The value cancelJob2 returns overwrites the argument, and that value is what
                // cancelProxyJob receives next.
                args[index] = JobSchedulerProxy.getInstance().cancelJob2((Integer) args[index]);

                JobSchedulerProxy.getInstance().cancelProxyJob((Integer) args[index]);
                // Returns null without calling the service.
                return null;
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    private static class CancelAllJobsHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {

            // Both proxy records are cleared, and the call never reaches the service.
            JobSchedulerProxy.getInstance().cancelJobs2();

            JobSchedulerProxy.getInstance().cancelAllProxyJobs();

            return null;
        }
    }

    private static class AllPendingJobsHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // Before Q the proxy's result is returned as is.
            Object result = JobSchedulerProxy.getInstance().getAllPendingJobs2();
            if (BuildCompat.isQ()) {
                // Q及以上包装成ParceledListSlice返回; from U getAllPendingJobs maps each namespace
                // to its slice, and the plugin's jobs are in the default (null) one.
                Object slice = ParceledListSliceJBMR2.ctor.newInstance(result);
                // Checking the reflected return type lets one handler serve both the map-returning
                // and slice-returning pending-job methods.
                return method.getReturnType() == Map.class ? Collections.singletonMap(null, slice) : slice;
            }
            return result;
        }
    }

    private static class PendingJobHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // From U the id follows a namespace argument.
            int index = args == null ? -1 : ArgUtils.indexOfType(args, Integer.class);
            if (index >= 0) {
                // Answered from the proxy by the given id; the service is not asked.
                return JobSchedulerProxy.getInstance().getPendingJob2((Integer) args[index]);
            }
            return super.invokeOriginal(who, method, args);
        }
    }

    /**
     * This overrides invokeOriginal completely. Where the work is not queued through the proxy,
     * the job (already recorded and rewritten) and its work go to the real enqueue; ScheduleJobHook's
     * version would record the job again and drop the work.
     */
    private class EnqueueJobHook extends ScheduleJobHook {

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public Object invokeOriginal(Object who, Method method, Object... args) {
            // From U the job and its work follow a namespace argument.
            int index = args == null ? -1 : ArgUtils.indexOfType(args, JobInfo.class);
            // The argument right after the JobInfo is taken as the JobWorkItem; the cast fails if
            // it is another type.
            if (index >= 0 && args.length > index + 1) {
                JobInfo job = (JobInfo) args[index];
                JobWorkItem jobWorkItem = (JobWorkItem) args[index + 1];
                // Persisted jobs are rejected before the null-work check, so a persisted job with
                // null work gets the IllegalArgumentException.
                if (job.isPersisted()) {
                    throw new IllegalArgumentException("Can't enqueue work for persisted jobs");
                }
                if (jobWorkItem == null) {
                    throw new NullPointerException("work is null");
                }
                JobSchedulerProxy.getInstance().checkAllPendingJobs2();

                // Only jobs whose service package is hidden get a proxy id and are rerouted to
                // StubJob; the rest keep their id and service.
                if (isPackageHidden(job.getService().getPackageName())) {
                    ref.android.app.job.JobInfo.jobId.set(job, JobSchedulerProxy.getInstance().scheduleJob2(job));
                    ref.android.app.job.JobInfo.service.set(job,
                            new ComponentName(getHostPackageName(), StubJob.class.getName()));
                }

                // After rerouting, the service package equals the host's. Outside the main process
                // such a job and its work are queued in the proxy and 1 is returned; in the main
                // process they go to the real enqueue.
                if (TextUtils.equals(job.getService().getPackageName(), getHostPackageName()) &&
                        !ChaosCore.getInstance().isMainProcess()) {
                    // 不是主进程就加入队列
                    JobSchedulerProxy.getInstance().enqueueProxyJob(job, jobWorkItem);
                    return 1;
                }
                // A fresh plain MethodHook forwards the call with the possibly rewritten job and
                // the original work item.
                return new MethodHook().invokeOriginal(who, method, args);

            }
            // Calls without a JobInfo followed by an argument return false without reaching the
            // service.
            return false;
        }
    }
}

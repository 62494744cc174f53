/*
 * Keeps a persistent map from each app-visible job key (user, package, app job id) to a host job
 * id with its service name and extras, and translates between that id space and the system
 * JobScheduler. scheduleJob reuses the host id for a key it already knows, or hands out the next
 * id from mStartId, and then rewrites the whole map to the job list file. readFromFile, called
 * from the constructor, restores the map and moves mStartId past every stored id. The query
 * methods fetch the system's pending jobs, cancel and drop any whose id has no map entry, and
 * rewrite the remaining ones' id and service to match the app's view. Methods that scan or change
 * mJobs lock on it.
 */
package com.welrovex.chaos.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Pair;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.IJobScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VJobSchedulerService extends IJobScheduler.Stub {
    /**
     * When the system holds more than this many pending jobs, checkAllPendingJobs cancels one of
     * them.
     */
    private static final int MAX_JOB_COUNT = 100;
    private JobScheduler mJobScheduler;
    private Map<JobStub, OriJob> mJobs = new HashMap<>();
    /**
     * Next host job id to hand out. It starts at 1, and after loading it is one above the largest
     * stored id; for example, stored ids 3 and 7 give 8.
     */
    private int mStartId = 1;
    final private int FILE_VERSION = 1;

    static VJobSchedulerService inst;

    /**
     * Creates the single instance lazily under a class lock, so concurrent first calls still build
     * only one.
     */
    public static VJobSchedulerService get() {
        synchronized (VJobSchedulerService.class) {
            if (inst == null) {
                inst = new VJobSchedulerService();
            }
            return inst;
        }
    }

    /**
     * Searches linearly by host job id (the map's value side) and returns the first matching pair,
     * or null. The lock is reentrant, so callers that already hold mJobs can call it.
     */
    public Pair<JobStub, OriJob> getJob(int jobId) {
        synchronized (mJobs) {
            for (Map.Entry<JobStub, OriJob> entry : mJobs.entrySet()) {
                if (entry.getValue().jobId == jobId)
                    return new Pair<>(entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void cancelJob(int jobId) {
        mJobScheduler.cancel(jobId);
    }

    private void readFromFile() {
        File file = VirtualDirs.getJobListFile();
        if(file.exists()) {
            Parcel p = Parcel.obtain();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Reads the whole file in one call; if fewer bytes come back, nothing is loaded
                // and the file is left in place.
                byte[] cont = new byte[(int)file.length()];
                int readLen = fis.read(cont);
                fis.close();
                fis = null;
                if(readLen == cont.length)
                {
                    p.unmarshall(cont, 0, cont.length);
                    p.setDataPosition(0);
                    int version = p.readInt();
                    int jobsSize = p.readInt();
                    // Each record is a JobStub followed by an OriJob, matching the order
                    // saveToFile writes them.
                    for(int iJob = 0;iJob < jobsSize;iJob++)
                    {
                        JobStub jobStub = new JobStub(p);
                        OriJob oriJob = new OriJob(p);
                        mJobs.put(jobStub, oriJob);
                        mStartId = Math.max(mStartId,oriJob.jobId+1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A file that fails to parse is deleted, so the next start begins with an empty
                // map.
                if(file.exists())
                    file.delete();
            }
            finally {
                p.recycle();
                if(fis != null)
                {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void saveToFile() {
        File file = VirtualDirs.getJobListFile();
        Parcel p = Parcel.obtain();
        FileOutputStream fos = null;
        try {
            // File layout: version int, entry count, then one key/value pair per entry.
            p.writeInt(FILE_VERSION);
            p.writeInt(mJobs.size());
            for (Map.Entry<JobStub, OriJob> entry : mJobs.entrySet()) {
                entry.getKey().writeToParcel(p, 0);
                entry.getValue().writeToParcel(p, 0);
            }

            // FileOutputStream truncates the file, so each save replaces the whole list.
            fos = new FileOutputStream(file);
            fos.write(p.marshall());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            p.recycle();

            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public VJobSchedulerService() {
        mJobScheduler = (JobScheduler) ChaosCore.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        readFromFile();
    }

    @Override
    public int scheduleJob(final int userId, final String packageName, final int callerJobId, String serviceName, PersistableBundle extras) {
        synchronized (mJobs) {
            int jobId;
            OriJob job;
            final JobStub key = new JobStub(userId, packageName, callerJobId);
            OriJob item = mJobs.get(key);
            // Scheduling the same key again keeps its host id and only replaces the service name
            // and extras.
            if (item != null) {
                jobId = item.jobId;
                job = item;
                item.serviceName = serviceName;
                item.extras = extras;

            } else {
                jobId = mStartId;
                job = new OriJob(jobId, serviceName, extras);
                mStartId++;
                mJobs.put(key, job);
            }
            saveToFile();
            return job.jobId;
        }
    }


    @Override
    public JobInfo getPendingJob(int userId, String packageName, int jobId) {
        List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
        if (jobs != null) {
            synchronized (mJobs) {
                Iterator<JobInfo> it = jobs.iterator();
                while (it.hasNext()) {
                    JobInfo jiItem = it.next();
                    // Pending system jobs are matched by host id. Any job with no map entry is
                    // cancelled in the system and removed from the list.
                    Pair<JobStub, OriJob> item = getJob(jiItem.getId());
                    if (item == null) {
                        cancelJob(jiItem.getId());
                        it.remove();
                        continue;
                    }
                    if ((item.first.userId == userId) && (item.first.packageName.equals(packageName) && (item.first.jobId == jobId))) {
                        // On a match, jobId and service are set through the ref JobInfo accessors:
                        // jobId becomes the app's own job id, and service becomes a component
                        // built from the stored package and service name.
                        ref.android.app.job.JobInfo.jobId.set(jiItem, item.first.jobId);
                        ref.android.app.job.JobInfo.service.set(jiItem, new ComponentName(item.first.packageName, item.second.serviceName));
                        return jiItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<JobInfo> getAllPendingJobs(int userId, String packageName) {
        List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
        if (jobs != null) {
            synchronized (mJobs) {
                Iterator<JobInfo> it = jobs.iterator();
                while (it.hasNext()) {
                    JobInfo ji = it.next();
                    Pair<JobStub, OriJob> item = getJob(ji.getId());
                    if (item == null) {
                        mJobScheduler.cancel(ji.getId());
                        it.remove();
                        continue;
                    }
                    if ((item.first.userId == userId) && (item.first.packageName.equals(packageName))) {
                        ref.android.app.job.JobInfo.jobId.set(ji, item.first.jobId);
                        ref.android.app.job.JobInfo.service.set(ji, new ComponentName(item.first.packageName, item.second.serviceName));
                    } else {
                        // Jobs belonging to other users or packages are removed from the returned
                        // list but stay scheduled.
                        it.remove();
                    }
                }
            }
        }
        return jobs;
    }

    @Override
    public int cancelJob(int userId, String packageName, int jobId) {

        synchronized (mJobs) {
            JobStub stub = new JobStub(userId, packageName, jobId);
            // Returns the removed entry's host id, or -1 when no entry had this key; the file is
            // rewritten only when something was removed.
            OriJob item = mJobs.remove(stub);
            if (item == null)
                return -1;

            saveToFile();
            return item.jobId;
        }
    }

    @Override
    public void cancelJobs(int userId, String packageName) {
        boolean changed = false;
        synchronized (mJobs) {
            Iterator<Map.Entry<JobStub, OriJob>> it = mJobs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<JobStub, OriJob> entry = it.next();
                // TextUtils.equals lets a null package name match entries that were stored with a
                // null package.
                if ((entry.getKey().userId == userId) && (TextUtils.equals(packageName, entry.getKey().packageName))) {
                    it.remove();
                    // Each matched entry is cancelled in the system by its host id, and the file
                    // is saved once after the loop if anything was removed.
                    mJobScheduler.cancel(entry.getValue().jobId);
                    changed = true;
                }
            }
            if (changed)
                saveToFile();
        }
    }

    @Override
    public void checkAllPendingJobs(int userId) {
        List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
        // Only the first job in the system's list is dropped per call, so with 103 pending jobs
        // one call leaves 102.
        if (jobs.size() > MAX_JOB_COUNT) {
            Pair<JobStub, OriJob> item = getJob(jobs.get(0).getId());
            if (item != null) {
                // The map entry is removed through its app-side key first, and then the system job
                // is cancelled by its host id.
                cancelJob(item.first.userId, item.first.packageName, item.first.jobId);
            }
            mJobScheduler.cancel(jobs.get(0).getId());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int proxyEnqueue(JobInfo job, JobWorkItem work) {
        return mJobScheduler.enqueue(job, work);
    }

    @Override
    public void proxyCancelJob(int id) {
        mJobScheduler.cancel(id);
    }

    @Override
    public void proxyCancelJobs() {
        mJobScheduler.cancelAll();
    }

    @Override
    public void proxyJobSchedule(JobInfo info) {
        mJobScheduler.schedule(info);
    }
}

/*
 * Holds reflection handles for android.app.job.JobInfo, typing its jobId field as an int and its
 * service field as a ComponentName.
 */
package ref.android.app.job;

import android.content.ComponentName;

import ref.RefClass;
import ref.RefField;
import ref.RefFieldInt;

public class JobInfo {
    public static Class<?> TYPE = RefClass.load(JobInfo.class, "android.app.job.JobInfo");
    public static RefFieldInt jobId;
    public static RefField<ComponentName> service;
}

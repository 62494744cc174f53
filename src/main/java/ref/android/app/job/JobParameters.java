/*
 * Holds reflection handles for android.app.job.JobParameters, typing its callback field as an
 * IBinder and its jobId field as an int.
 */
package ref.android.app.job;

import android.os.IBinder;

import ref.RefClass;
import ref.RefField;
import ref.RefFieldInt;

public class JobParameters {
    public static Class<?> TYPE = RefClass.load(JobParameters.class, "android.app.job.JobParameters");
    public static RefField<IBinder> callback;
    public static RefFieldInt jobId;
}

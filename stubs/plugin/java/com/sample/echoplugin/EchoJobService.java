// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Records the text in the job's extras. */
public class EchoJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Echo.record("job", params.getExtras().getString("text"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

/*
 * Value stored for each job: the host-side job id, the target service name and optional extras,
 * written to and read from a Parcel in a fixed order.
 */
package com.welrovex.chaos.host.job;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

public class OriJob implements Parcelable {
    public int jobId;
    public String serviceName;
    public PersistableBundle extras;

    public OriJob(int jobId, String serviceName, PersistableBundle extras) {
        this.jobId = jobId;
        this.serviceName = serviceName;
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobId);
        dest.writeString(serviceName);
        // A leading int flag of 1 or 0 records whether a bundle follows, so the reader knows
        // whether to call readPersistableBundle.
        if(extras != null)
        {
            dest.writeInt(1);
            dest.writePersistableBundle(extras);
        }
        else
        {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<OriJob> CREATOR = new Parcelable.Creator<OriJob>() {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public OriJob createFromParcel(Parcel source) {
            return new OriJob(source);
        }

        @Override
        public OriJob[] newArray(int size) {
            return new OriJob[size];
        }
    };

    /**
     * Needs API 21 because the PersistableBundle parcel methods first appear at that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OriJob(Parcel in)
    {
        jobId = in.readInt();
        serviceName = in.readString();
        // Any nonzero flag means a bundle was written; when the flag is 0, extras stays null.
        if(in.readInt()!=0)
        {
            extras = in.readPersistableBundle();
        }
    }
}

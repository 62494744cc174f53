/*
 * Key that identifies a job as the calling app sees it: user id, package name and the app's own
 * job id. Equality and hash use all three fields, so it works as a HashMap key. The Parcel form
 * writes them as int, string, int, which is the order the Parcel constructor reads back.
 */
package com.welrovex.chaos.host.job;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class JobStub implements Parcelable{
    public int userId;
    public String packageName;
    public int jobId;

    public JobStub(int userId, String packageName, int jobId)
    {
        this.userId = userId;
        this.packageName = packageName;
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof JobStub))
            return false;

        // TextUtils.equals treats two null package names as equal.
        return ((((JobStub)obj).userId == userId)
                && (((JobStub)obj).jobId == jobId)
                && (TextUtils.equals(((JobStub)obj).packageName,packageName)));
    }

    @Override
    public int hashCode() {
        return userId + packageName.hashCode() + jobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(packageName);
        dest.writeInt(jobId);
    }

    public static final Parcelable.Creator<JobStub> CREATOR = new Parcelable.Creator<JobStub>() {

        @Override
        public JobStub createFromParcel(Parcel source) {
            return new JobStub(source);
        }

        @Override
        public JobStub[] newArray(int size) {
            return new JobStub[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Changing one without the other would make
     * previously saved job list files parse into the wrong fields.
     */
    public JobStub(Parcel in)
    {
        userId = in.readInt();
        packageName = in.readString();
        jobId = in.readInt();
    }
}

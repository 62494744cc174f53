/*
 * Carries the id and tag of a host-posted notification across processes, reading them back in the
 * order they were written.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The notification posted by the host in place of a plugin notification: id and tag.
 */
public class StubNotification implements Parcelable {
    public int id;
    public String tag;

    /**
     * Unlike OriNotification this class does not override equals or hashCode, so two instances
     * with the same id and tag are not equal.
     */
    public StubNotification(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    protected StubNotification(Parcel in) {
        id = in.readInt();
        tag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StubNotification> CREATOR = new Creator<StubNotification>() {
        @Override
        public StubNotification createFromParcel(Parcel in) {
            return new StubNotification(in);
        }

        @Override
        public StubNotification[] newArray(int size) {
            return new StubNotification[size];
        }
    };
}

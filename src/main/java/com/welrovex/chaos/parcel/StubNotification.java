package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The notification posted by the host in place of a plugin notification: id and tag.
 */
public class StubNotification implements Parcelable {
    public int id;
    public String tag;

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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StubNotification)) {
            return false;
        }
        StubNotification that = (StubNotification) o;
        return id == that.id && TextUtils.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{id, tag});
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

/*
 * Carries a plugin manifest receiver's ActivityInfo and its intent filters across processes,
 * written and read in the same order.
 */
package com.welrovex.chaos.parcel;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A plugin's manifest receiver with its intent filters.
 */
public class ReceiverInfo implements Parcelable {
    public ActivityInfo activityInfo;
    public List<IntentFilter> filters;

    public ReceiverInfo(ActivityInfo activityInfo, List<IntentFilter> filters) {
        this.activityInfo = activityInfo;
        this.filters = filters;
    }

    protected ReceiverInfo(Parcel in) {
        // ActivityInfo is a framework class, so its own loader resolves it.
        activityInfo = in.readParcelable(ActivityInfo.class.getClassLoader());
        // createTypedArrayList pairs with writeTypedList and builds a new ArrayList of
        // IntentFilter; a null list written on the other side reads back as null.
        filters = in.createTypedArrayList(IntentFilter.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(activityInfo, flags);
        dest.writeTypedList(filters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReceiverInfo> CREATOR = new Creator<ReceiverInfo>() {
        @Override
        public ReceiverInfo createFromParcel(Parcel in) {
            return new ReceiverInfo(in);
        }

        @Override
        public ReceiverInfo[] newArray(int size) {
            return new ReceiverInfo[size];
        }
    };
}

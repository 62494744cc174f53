/*
 * Wraps a list so it can be passed as one Parcelable: writeList writes each element with its type,
 * and the Parcel constructor rebuilds a new ArrayList with readList.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables handed over a binder call.
 */
public class VParceledListSlice<T extends Parcelable> implements Parcelable {
    private final List<T> mList;

    public VParceledListSlice(List<T> list) {
        // Keeps the given list itself, so later changes to it show through getList and in what
        // gets written.
        mList = list;
    }

    protected VParceledListSlice(Parcel in) {
        mList = new ArrayList<>();
        // The loader of this class is used to find the element classes, so elements must be
        // classes it can load.
        in.readList(mList, VParceledListSlice.class.getClassLoader());
    }

    public List<T> getList() {
        return mList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Raw type because a static field cannot name T, so callers get the element type only through
     * unchecked use.
     */
    public static final Creator<VParceledListSlice> CREATOR = new Creator<VParceledListSlice>() {
        @Override
        public VParceledListSlice createFromParcel(Parcel in) {
            return new VParceledListSlice(in);
        }

        @Override
        public VParceledListSlice[] newArray(int size) {
            return new VParceledListSlice[size];
        }
    };
}

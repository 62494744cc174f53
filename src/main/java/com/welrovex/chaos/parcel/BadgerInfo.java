/*
 * Moves a package name and badge count between processes as a Parcelable; the Parcel constructor
 * reads the string and then the int, the order writeToParcel writes them.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A launcher badge count change of a plugin package, sent to the host to broadcast.
 */
public class BadgerInfo implements Parcelable {
    public String packageName;
    public int badgeCount;

    /**
     * Fields are set after construction; until then badgeCount is 0 and packageName null.
     */
    public BadgerInfo() {
    }

    protected BadgerInfo(Parcel in) {
        packageName = in.readString();
        badgeCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(badgeCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BadgerInfo> CREATOR = new Creator<BadgerInfo>() {
        @Override
        public BadgerInfo createFromParcel(Parcel in) {
            return new BadgerInfo(in);
        }

        @Override
        public BadgerInfo[] newArray(int size) {
            return new BadgerInfo[size];
        }
    };
}

/*
 * Reports an install outcome across processes: the flag, package name and error text are parcelled
 * in a fixed order, and toString formats them for logs.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a plugin install.
 */
public class InstallResult implements Parcelable {
    public boolean success;
    public String packageName;
    public String error;

    public InstallResult() {
    }

    protected InstallResult(Parcel in) {
        // The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        success = in.readInt() != 0;
        packageName = in.readString();
        error = in.readString();
    }

    @Override
    public String toString() {
        // For packageName "p", success false and error "e" this gives "InstallResult{p,
        // success=false, e}"; a null error drops the trailing ", e".
        return "InstallResult{" + packageName + ", success=" + success + (error != null ? ", " + error : "") + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        dest.writeString(packageName);
        dest.writeString(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstallResult> CREATOR = new Creator<InstallResult>() {
        @Override
        public InstallResult createFromParcel(Parcel in) {
            return new InstallResult(in);
        }

        @Override
        public InstallResult[] newArray(int size) {
            return new InstallResult[size];
        }
    };
}

/*
 * Identifies a plugin notification by package, id and tag and parcels the three in a fixed order.
 * Its value equality lets it serve as a map key.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A plugin notification as the plugin posted it: package, id and tag; the key of the notification map.
 */
public class OriNotification implements Parcelable {
    public String pkg;
    public int id;
    public String tag;

    public OriNotification(String pkg, int id, String tag) {
        this.pkg = pkg;
        this.id = id;
        this.tag = tag;
    }

    protected OriNotification(Parcel in) {
        pkg = in.readString();
        id = in.readInt();
        tag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkg);
        dest.writeInt(id);
        dest.writeString(tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Also covers null, which is never an instance.
        if (!(o instanceof OriNotification)) {
            return false;
        }
        OriNotification that = (OriNotification) o;
        // TextUtils.equals treats two nulls as equal, so ("a", 1, null) equals another ("a", 1,
        // null); a different id or tag makes them differ.
        return TextUtils.equals(pkg, that.pkg) && id == that.id && TextUtils.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with id boxed, so equal keys give
        // equal hashes as hash maps require.
        return java.util.Arrays.hashCode(new Object[]{pkg, id, tag});
    }

    public static final Creator<OriNotification> CREATOR = new Creator<OriNotification>() {
        @Override
        public OriNotification createFromParcel(Parcel in) {
            return new OriNotification(in);
        }

        @Override
        public OriNotification[] newArray(int size) {
            return new OriNotification[size];
        }
    };
}

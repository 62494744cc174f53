/*
 * Records a plugin PendingIntent's package, sender token, original intent, flags and type so they
 * can cross processes. The Parcel constructor reads the five fields in the same order
 * writeToParcel writes them.
 */
package com.welrovex.chaos.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.IBinder;
import android.os.Parcelable;

/**
 * A PendingIntent made for a plugin: the plugin package, the sender token, the original intent, flags and type.
 */
public class IntentSenderData implements Parcelable {
    public String packageName;
    public IBinder target;
    public Intent intent;
    public int flags;
    public int type;

    public IntentSenderData(String packageName, IBinder target, Intent intent, int flags, int type) {
        this.packageName = packageName;
        this.target = target;
        this.intent = intent;
        this.flags = flags;
        this.type = type;
    }

    protected IntentSenderData(Parcel in) {
        packageName = in.readString();
        // Read as a strong binder to match writeStrongBinder on the writing side.
        target = in.readStrongBinder();
        intent = in.readParcelable(Intent.class.getClassLoader());
        flags = in.readInt();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeStrongBinder(target);
        dest.writeParcelable(intent, flags);
        // The parameter flags shadows the field, so this.flags is needed to write the stored value
        // rather than the parcel flags.
        dest.writeInt(this.flags);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IntentSenderData> CREATOR = new Creator<IntentSenderData>() {
        @Override
        public IntentSenderData createFromParcel(Parcel in) {
            return new IntentSenderData(in);
        }

        @Override
        public IntentSenderData[] newArray(int size) {
            return new IntentSenderData[size];
        }
    };
}

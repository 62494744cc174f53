/*
 * Holds one notification posted by a package: its package, id, tag, the Notification itself, a key
 * built from the first three, and the time the object was created. It crosses process boundaries
 * as a Parcelable, and CNotificationStore uses the key to index it.
 */
package com.welrovex.chaos.host.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CNotification implements Parcelable {

    private String packageName;
    private int id;
    private String tag;
    private Notification notification;
    private String key;
    /**
     * Milliseconds since the epoch, set when the object is created; a parcelled copy keeps the
     * sender's value.
     */
    private long postTime = 0L;

    public CNotification(Context context, String packageName, int id, String tag, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
        // buildKey reads packageName, id and tag, so it must run after those three are assigned.
        this.key = buildKey();
        this.postTime = System.currentTimeMillis();
    }

    private String buildKey() {
        // Example: package "com.example.app", id 5, tag null gives "com.example.app|5|null",
        // because %s prints a null tag as "null".
        return String.format("%s|%d|%s", packageName, id, tag);
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isAutoCancel() {
        // Tests only the FLAG_AUTO_CANCEL bit; CNotificationStore.cancelAutoCancelNotification
        // removes only entries for which this is true.
        return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeInt(this.id);
        dest.writeString(this.tag);
        dest.writeParcelable(this.notification, flags);
        dest.writeString(this.key);
        dest.writeLong(this.postTime);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both methods must change
     * together; the key is read back rather than rebuilt.
     */
    protected CNotification(Parcel in) {
        this.packageName = in.readString();
        this.id = in.readInt();
        this.tag = in.readString();
        this.notification = in.readParcelable(Notification.class.getClassLoader());
        this.key = in.readString();
        this.postTime = in.readLong();
    }

    public static final Parcelable.Creator<CNotification> CREATOR = new Parcelable.Creator<CNotification>() {
        @Override
        public CNotification createFromParcel(Parcel source) {
            return new CNotification(source);
        }

        @Override
        public CNotification[] newArray(int size) {
            return new CNotification[size];
        }
    };
}

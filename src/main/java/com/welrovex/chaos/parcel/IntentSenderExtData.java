/*
 * Rides as one Parcelable extra of an intent: attach stores it under a fixed key and fromIntent
 * sets the class loader and reads it back. writeToParcel and the Parcel constructor carry the
 * eight fields in one fixed order, the two tokens as strong binders and options as a Bundle.
 */
package com.welrovex.chaos.parcel;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a send of a plugin PendingIntent adds: the sender token, the fill-in intent, the result
 * target and the flag mask and values. It travels as an extra of the fill-in intent handed to the
 * system, and the pending stubs read it back.
 */
public class IntentSenderExtData implements Parcelable {
    /**
     * Both attach and fromIntent use this key; changing it on one side only would make fromIntent
     * return null.
     */
    private static final String EXTRA = "chaos.intentsender.ext";

    public IBinder sender;
    public Intent fillIn;
    public IBinder resultTo;
    public String resultWho;
    public int requestCode;
    public Bundle options;
    public int flagsMask;
    public int flagsValues;

    public IntentSenderExtData(IBinder sender, Intent fillIn, IBinder resultTo, String resultWho, int requestCode, Bundle options, int flagsMask, int flagsValues) {
        this.sender = sender;
        this.fillIn = fillIn;
        this.resultTo = resultTo;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.options = options;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    protected IntentSenderExtData(Parcel in) {
        sender = in.readStrongBinder();
        fillIn = in.readParcelable(Intent.class.getClassLoader());
        resultTo = in.readStrongBinder();
        resultWho = in.readString();
        requestCode = in.readInt();
        // Gives the Bundle this class loader for unparceling its own values.
        options = in.readBundle(IntentSenderExtData.class.getClassLoader());
        flagsMask = in.readInt();
        flagsValues = in.readInt();
    }

    /**
     * Stored as a Parcelable extra, so it is parcelled together with the intent whenever the
     * intent crosses processes.
     */
    public static void attach(Intent intent, IntentSenderExtData data) {
        intent.putExtra(EXTRA, data);
    }

    public static IntentSenderExtData fromIntent(Intent intent) {
        // Intent extras are unparceled with the loader set here, and an app class such as this one
        // needs its own loader to be found. The result is null when the extra is missing.
        intent.setExtrasClassLoader(IntentSenderExtData.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(sender);
        dest.writeParcelable(fillIn, flags);
        dest.writeStrongBinder(resultTo);
        dest.writeString(resultWho);
        dest.writeInt(requestCode);
        dest.writeBundle(options);
        dest.writeInt(flagsMask);
        dest.writeInt(flagsValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IntentSenderExtData> CREATOR = new Creator<IntentSenderExtData>() {
        @Override
        public IntentSenderExtData createFromParcel(Parcel in) {
            return new IntentSenderExtData(in);
        }

        @Override
        public IntentSenderExtData[] newArray(int size) {
            return new IntentSenderExtData[size];
        }
    };
}

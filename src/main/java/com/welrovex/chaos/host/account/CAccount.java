/*
 * Holds one account's name, type, display name, token, last-update time and two string maps (user
 * data and auth tokens), and moves them across a Parcel. writeToParcel and the Parcel constructor
 * must read and write fields in exactly the same order; CREATOR uses that constructor to rebuild
 * instances.
 */
package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CAccount implements Parcelable {
    public String name;
    public String type;
    public String displayName;
    public long lastUpdated;
    public Map<String, String> userData = new HashMap<>();
    public Map<String, String> authTokens = new HashMap<>();
    public String token;

    /**
     * Copies only name and type from the platform Account, so displayName and token start null and
     * lastUpdated starts at 0.
     */
    public CAccount(Account account) {
        this.name = account.name;
        this.type = account.type;
        this.userData = new HashMap<>();
        this.authTokens = new HashMap<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here is name, displayName, type, token, lastUpdated, then the two maps;
        // CAccount(Parcel) reads in that order, so a change on one side must be made on the other.
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(type);

        dest.writeString(token);
        dest.writeLong(lastUpdated);

        // Each map is written as an entry count followed by alternating key and value strings,
        // e.g. {"a":"1"} becomes 1, "a", "1"; the reader uses the count to know how many pairs to
        // consume.
        dest.writeInt(userData.size());
        for (Map.Entry<String, String> entry : userData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }

        dest.writeInt(authTokens.size());
        for (Map.Entry<String, String> entry : authTokens.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Mirrors writeToParcel field by field; reading out of order would shift every later value
     * into the wrong field.
     */
    public CAccount(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        type = in.readString();
        token = in.readString();
        lastUpdated = in.readLong();

        int size = in.readInt();
        // The stored count sets the initial capacity and bounds the loop, so an empty map on the
        // sender yields an empty, non-null map here.
        userData = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            userData.put(key, value);
        }

        size = in.readInt();
        authTokens = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            authTokens.put(key, value);
        }
    }

    /**
     * Required by the Parcelable contract so the platform can rebuild CAccount objects and arrays
     * from a Parcel.
     */
    public static final Creator<CAccount> CREATOR = new Creator<CAccount>() {
        @Override
        public CAccount createFromParcel(Parcel source) {
            return new CAccount(source);
        }

        @Override
        public CAccount[] newArray(int size) {
            return new CAccount[size];
        }
    };
}

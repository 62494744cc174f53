/*
 * Records which packages may see a given account, as a map from key string to an integer level,
 * and carries it across a Parcel. The map is written as a count plus key/value pairs and read back
 * by the protected Parcel constructor through CREATOR.
 */
package com.welrovex.chaos.host.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CAccountVisibility implements Parcelable {
    public String name;
    public String type;
    /**
     * Null after the no-argument constructor; the other constructors always assign a map.
     */
    public Map<String, Integer> visibility;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        // Calls size() on visibility, so the map must be non-null before this object is parcelled.
        dest.writeInt(visibility.size());
        for (Map.Entry<String, Integer> entry : visibility.entrySet()) {
            dest.writeString(entry.getKey());
            // writeValue tags the value with its type, so a null Integer round-trips as null
            // instead of failing as writeInt would.
            dest.writeValue(entry.getValue());
        }
    }

    public CAccountVisibility() {
    }

    public CAccountVisibility(Account account, Map<String, Integer> visibility) {
        name = account.name;
        type = account.type;
        // Takes a copy of the caller's map, so later changes to the argument do not reach this
        // object; a null argument gives an empty map.
        this.visibility = new HashMap<>();
        if (visibility != null) {
            this.visibility.putAll(visibility);
        }
    }

    protected CAccountVisibility(Parcel in) {
        name = in.readString();
        type = in.readString();
        int size = in.readInt();
        visibility = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Integer value = (Integer) in.readValue(Integer.class.getClassLoader());
            visibility.put(key, value);
        }
    }

    public static final Creator<CAccountVisibility> CREATOR = new Creator<CAccountVisibility>() {
        @Override
        public CAccountVisibility createFromParcel(Parcel source) {
            return new CAccountVisibility(source);
        }

        @Override
        public CAccountVisibility[] newArray(int size) {
            return new CAccountVisibility[size];
        }
    };
}

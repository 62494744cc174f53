/*
 * Parcelable record for one packaged app that belongs to a plugin: its plugin package, package
 * name, display label, first install time, a priority rank and a core-version flag.
 * PluginBridge.getPluginApps fills these through the setters. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them, so the two must change together.
 * CREATOR rebuilds instances from that stream.
 */
package com.welrovex.chaos.plugin.bridge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包装信息
 */
public class BridgeApp implements Parcelable {

    String pluginPackage;
    String packageName;
    String label;
    long firstInstallTime;

    /**
     * Set by getPluginApps only when a plugin has more than one app: 0 for the earliest installed,
     * 1 for the rest; otherwise it stays at the default 0.
     */
    int priority;
    /**
     * 0 when the app's CORE_VERSION meta-data is 270 or more, 1 when it is lower or missing.
     */
    int coreVersionFlag;

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public int getCoreVersionFlag() {
        return coreVersionFlag;
    }

    public BridgeApp() {
    }

    /**
     * Reads strings, then the long, then the two ints, mirroring writeToParcel; a mismatch in
     * order would shift every later field.
     */
    protected BridgeApp(Parcel in) {
        pluginPackage = in.readString();
        packageName = in.readString();
        label = in.readString();
        firstInstallTime = in.readLong();
        priority = in.readInt();
        coreVersionFlag = in.readInt();
    }

    public static final Creator<BridgeApp> CREATOR = new Creator<BridgeApp>() {
        @Override
        public BridgeApp createFromParcel(Parcel in) {
            return new BridgeApp(in);
        }

        @Override
        public BridgeApp[] newArray(int size) {
            return new BridgeApp[size];
        }
    };

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCoreVersionFlag(int coreVersionFlag) {
        this.coreVersionFlag = coreVersionFlag;
    }

    public void setPluginPackage(String pluginPackage) {
        this.pluginPackage = pluginPackage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order the Parcel constructor depends on.
        dest.writeString(pluginPackage);
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeLong(firstInstallTime);
        dest.writeInt(priority);
        dest.writeInt(coreVersionFlag);
    }
}

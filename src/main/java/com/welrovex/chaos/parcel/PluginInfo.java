/*
 * Stores one installed plugin as eleven public fields and parcels them. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
 * means changing both in step.
 */
package com.welrovex.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed plugin as the plugin manager keeps it: package, version, the SDK it was installed on,
 * its ABI and bitness (0 = 64-bit, 1 = 32-bit), the uid slot and the APK path.
 */
public class PluginInfo implements Parcelable {
    public String packageName;
    public int versionCode;
    public String versionName;
    public int sdkInt;
    public int abi;
    public int abiType;
    public int abiFlag;
    public int bitness;
    /**
     * PackageParserUtils.applyPluginInfo assigns this to the package's ApplicationInfo.uid.
     */
    public int cuid;
    public int type;
    /**
     * applyPluginInfo uses this as both sourceDir and publicSourceDir of the plugin's
     * ApplicationInfo.
     */
    public String apkPath;

    /**
     * Fields are filled after construction; until then the ints are 0 and the strings null.
     */
    public PluginInfo() {
    }

    protected PluginInfo(Parcel in) {
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        sdkInt = in.readInt();
        abi = in.readInt();
        abiType = in.readInt();
        abiFlag = in.readInt();
        bitness = in.readInt();
        cuid = in.readInt();
        type = in.readInt();
        apkPath = in.readString();
    }

    public String getApkPath() {
        return apkPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeInt(sdkInt);
        dest.writeInt(abi);
        dest.writeInt(abiType);
        dest.writeInt(abiFlag);
        dest.writeInt(bitness);
        dest.writeInt(cuid);
        dest.writeInt(type);
        dest.writeString(apkPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PluginInfo> CREATOR = new Creator<PluginInfo>() {
        @Override
        public PluginInfo createFromParcel(Parcel in) {
            return new PluginInfo(in);
        }

        @Override
        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };
}

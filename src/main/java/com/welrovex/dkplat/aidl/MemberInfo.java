package com.welrovex.dkplat.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The member state the manager app sends (marshalled in the "data" bytes of its getMemberInfo
 * answer): vipType 1 = VIP, payMode 0 = not paid, showAd 1 = show ads, expiredTime in ms.
 */
public class MemberInfo implements Parcelable {
    private int vipType;
    private int payMode;
    private int showAd;
    private long expiredTime;

    public MemberInfo(Parcel in) {
        vipType = in.readInt();
        payMode = in.readInt();
        showAd = in.readInt();
        expiredTime = in.readLong();
    }

    public int getVipType() {
        return vipType;
    }

    public int getPayMode() {
        return payMode;
    }

    public int getShowAd() {
        return showAd;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vipType);
        dest.writeInt(payMode);
        dest.writeInt(showAd);
        dest.writeLong(expiredTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}

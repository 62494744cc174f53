package com.welrovex.dkplat;

import android.os.Parcel;
import android.util.Base64;

import com.welrovex.dkplat.aidl.MemberInfo;

/**
 * Before Android M the member state is not asked from the manager app's provider: it is the
 * marshalled MemberInfo kept (Base64) under "MEMBER_INFO" in the preferences; null when absent.
 */
public class MemberStore {
    public static MemberInfo loadMemberInfo() {
        String saved = PrefsStore.getString2("MEMBER_INFO");
        if (StringUtil.isEmpty(saved)) {
            return null;
        }
        byte[] data = Base64.decode(saved, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        MemberInfo info = new MemberInfo(parcel);
        parcel.recycle();
        return info;
    }
}

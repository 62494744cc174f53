package com.welrovex.dkplat;

import android.content.Context;

import java.util.UUID;

/**
 * An id made once per install and kept in the preferences.
 */
public class DeviceId {
    public static String getUuid(Context context) {
        String uuid = PrefsStore.getString2("UUID");
        if (StringUtil.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsStore.putString("UUID", uuid);
        }
        return uuid;
    }
}

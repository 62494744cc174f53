package com.welrovex.chaos.core;

import android.os.Binder;
import android.os.UserHandle;

/** The pid and user of the process that made the current binder call. */
public class CallerIdentity {

    public static int getCallingPid() {
        return Binder.getCallingPid();
    }

    public static int getCallingUserId() {
        return UserHandle.getUserId(Binder.getCallingUid());
    }
}

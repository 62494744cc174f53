/*
 * Turns a binder into the platform's application-thread interface; a null binder gives null.
 */
package com.welrovex.chaos.helper.compat;

import android.app.IApplicationThread;
import android.os.IBinder;
import android.os.IInterface;

public class ApplicationThreads {

    public static IInterface asInterface(IBinder binder) {
        return binder == null ? null : IApplicationThread.Stub.asInterface(binder);
    }
}

// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Started: records the text it is sent (and stops itself with the start id it names). Bound: returns a binder that echoes and counts. */
public class EchoService extends Service {
    public static final int ECHO = IBinder.FIRST_CALL_TRANSACTION;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Echo.record("start", intent.getStringExtra("text"));
        if (intent.hasExtra("stopSelf")) {
            stopSelf(intent.getIntExtra("stopSelf", startId));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Echo.record("unbind", intent.getStringExtra("text"));
        return false;
    }

    @Override
    public void onDestroy() {
        Echo.record("destroy", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Echo.record("bind", intent.getStringExtra("text"));
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != ECHO) return super.onTransact(code, data, reply, flags);
                reply.writeString(Echo.record("binder", data.readString()));
                return true;
            }
        };
    }
}

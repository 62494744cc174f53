/*
 * Bound service that hands clients an IDaemon binder. Through it they can read this service
 * process's pid and get true from isAlive whenever the call reaches the process.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.welrovex.chaos.host.IDaemon;

public class DaemonService extends Service {
    /**
     * Created in onCreate, which the system runs before onBind, so onBind returns this instance.
     */
    IDaemonImpl mImpl = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mImpl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mImpl = new IDaemonImpl();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class IDaemonImpl extends IDaemon.Stub {

        @Override
        public int getProcessId() {
            return Process.myPid();
        }

        @Override
        public boolean isAlive() {
            return true;
        }
    }
}

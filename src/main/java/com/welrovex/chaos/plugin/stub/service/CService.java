/*
 * Keeps the runtime state of one hosted plugin service and the bind state of each intent used to
 * reach it. getServiceToken and unBindService share mServiceInfos under this object's lock. They
 * drive the service's onBind, onRebind and onUnbind callbacks so that each runs only at the right
 * point in the bind cycle. getService() must return a live Service before either method is called,
 * so setService has to run first.
 */
package com.welrovex.chaos.plugin.stub.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CService extends Binder {
    public long activeSince;
	public boolean foreground;
    public long lastActivityTime;
    public int connCount = 0;
    public boolean started;
    public int startId = 0;
    public Service service;

    public ActivityManager.RunningServiceInfo runningServiceInfo;
    /**
     * Keyed by the first intent seen for a binding; lookups scan the entries with filterEquals, so
     * two intents that differ only in extras share one record.
     */
    private Map<Intent, CServiceInfo> mServiceInfos = new HashMap<Intent, CServiceInfo>();

    public CService(ActivityManager.RunningServiceInfo sInfo) {
        this.runningServiceInfo = sInfo;
    }

    private class CServiceInfo {
        public Set<String> types = new HashSet<>();
        public IBinder service;
        // 1 = unbound and onUnbind returned true (rebind on next bind), 2 = unbound without rebind
        public int startFlag = 0;
    }

    public void addConnCount() {
        ++connCount;
    }

    public void addStartId() {
        startId++;
    }

    public Service getService() {
        return service;
    }

    /**
     * Returns the binder for the intent and records the caller. The first caller triggers onBind
     * and caches the result; later callers get the cached binder. When every caller has left and
     * onUnbind asked for a rebind (startFlag 1), the next caller triggers onRebind first.
     */
    public synchronized IBinder getServiceToken(String from, Intent intent) {
        for (Map.Entry<Intent, CServiceInfo> entry : mServiceInfos.entrySet()) {
            if (entry.getKey().filterEquals(intent)) {
                CServiceInfo info = entry.getValue();
                if (info.types.size() == 0 && info.startFlag == 1) {
                    getService().onRebind(intent);
                }
                info.types.add(from);
                return info.service;
            }
        }
        CServiceInfo info = new CServiceInfo();
        info.types.add(from);
        info.service = getService().onBind(intent);
        mServiceInfos.put(intent, info);
        return info.service;
    }

    public int getStartId() {
        return startId;
    }

    public boolean isServiceNotNull() {
        return service != null;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * Mirrors the flag into runningServiceInfo so the reported running-service list matches this
     * record.
     */
    public void setStart(boolean start) {
        this.started = start;
        runningServiceInfo.started = start;
    }

    /**
     * Drops one caller from the matching record. onUnbind runs only when that removal empties the
     * set and the record is not already at startFlag 2. For example, with callers "a" and "b",
     * unbinding "a" makes no callback; unbinding "b" then calls onUnbind.
     */
    public void unBindService(String from, Intent intent) {
        synchronized (this) {
            for (Map.Entry<Intent, CServiceInfo> entry : mServiceInfos.entrySet()) {
                if (entry.getKey().filterEquals(intent)) {
                    CServiceInfo info = entry.getValue();
                    if (info != null) {
                        if (info.types.remove(from) && info.types.size() == 0 && info.startFlag != 2) {
                            if (getService().onUnbind(intent)) {
                                info.startFlag = 1;
                            } else {
                                info.startFlag = 2;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public CService updateLastActivityTime() {
        lastActivityTime = System.currentTimeMillis();
        return this;
    }
}

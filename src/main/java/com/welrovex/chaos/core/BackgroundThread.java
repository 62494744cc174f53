/*
 * Lazily creates and starts one shared HandlerThread named "chaos.android.bg" at background
 * priority. getInstance takes a class lock around creation, so callers racing on first use all get
 * the same started thread.
 */
package com.welrovex.chaos.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public final class BackgroundThread extends HandlerThread {
    private static BackgroundThread instance;

    private BackgroundThread() {
        super("chaos.android.bg", Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Must run under the class lock held by getInstance, since it checks and assigns instance
     * without any synchronization of its own.
     */
    private static void startIfNeeded() {
        if (instance == null) {
            instance = new BackgroundThread();
            instance.start();
            // getLooper blocks until the new thread has prepared its looper, so the thread is
            // running before getInstance returns it.
            new Handler(instance.getLooper());
        }
    }

    public static BackgroundThread getInstance() {
        synchronized (BackgroundThread.class) {
            startIfNeeded();
            return instance;
        }
    }
}

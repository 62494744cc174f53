/*
 * Callback contract for reporting an uncaught throwable together with the thread it came from.
 */
package com.welrovex.chaos.core;

/**
 * 崩溃处理
 */
public interface CrashHandler {

    void handleCrash(Thread thread, Throwable throwable);
}

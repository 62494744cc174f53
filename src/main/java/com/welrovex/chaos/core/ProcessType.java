/*
 * Classifies the running process; ChaosRuntime.init assigns Host, Plugin or Main based on the
 * process name.
 */
package com.welrovex.chaos.core;

/**
 * 当前进程的类型
 */
public enum ProcessType {
    Host,
    Plugin,
    Main,
    Other,
}

package com.welrovex.chaos.plugin.hook.base;

public class LogConfig {
    public enum STATUS {
        NEVER, ALWAYS
    }

    public static STATUS status = STATUS.NEVER;
}

package com.welrovex.chaos.plugin.hook.base;

public class LogConfig {
    public enum STAUTS {
        NEVER, ALWAYS
    }

    public static STAUTS status = STAUTS.NEVER;
}

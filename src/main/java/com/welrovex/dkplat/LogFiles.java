package com.welrovex.dkplat;

import com.welrovex.chaosapp.application.BLYApplication;

import java.io.File;

public class LogFiles {
    /** The log file of a package, in the app's files/log directory. */
    public static File getLogFile(String packageName) {
        File dir = new File(BLYApplication.getApp().getFilesDir(), "log");
        dir.mkdirs();
        return new File(dir, packageName + ".log");
    }
}

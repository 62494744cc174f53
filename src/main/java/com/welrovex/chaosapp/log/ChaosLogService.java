/*
 * Captures the device log into a file for the host package while the service lives. onCreate
 * registers a stop receiver and starts one worker thread that runs readLogcat. readLogcat clears
 * the log buffer, then streams timestamped logcat output line by line into the file through
 * appendLine. The running flag and the logcatProcess handle are shared by that thread, onDestroy
 * and the receiver. Either stop path clears the flag and destroys the process, which ends the
 * blocking read so the loop can exit.
 */
package com.welrovex.chaosapp.log;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.dkplat.LogFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChaosLogService extends Service {
    /**
     * Set in onCreate and cleared by the stop receiver; onCreate starts a reader thread only while
     * this is null.
     */
    Thread logThread = null;
    /**
     * Volatile because the reader thread polls it while onDestroy and the receiver clear it from
     * the main thread. It is checked only between lines, so a stop while the thread is blocked in
     * readLine also needs the process destroyed.
     */
    private volatile boolean running = true;
    volatile Process logcatProcess = null;
    StopLogReceiver receiver;

    private void readLogcat() {


        Runtime runtime = Runtime.getRuntime();
        // logcat -c empties the existing buffer first, so the file gets only entries written after
        // capture starts; waitFor makes the clear finish before streaming begins.
        String[] cmd = new String[]{"logcat", "-c"};
        File logFile = LogFiles.getLogFile(ChaosCore.getInstance().getHostPackageName());
        try {
            Process cmdProcess = runtime.exec(cmd);
            cmdProcess.waitFor();
            logcatProcess = runtime.exec("logcat -v time");
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            String readLine = "";
            while (running) {
                readLine = reader.readLine();
                // A null line means the logcat stream has closed, for example after onDestroy or
                // the receiver destroyed the process.
                if (readLine == null) {
                    break;
                } else {
                    appendLine(logFile, readLine);
                }
            }
            reader.close();
            logcatProcess.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens, appends to and closes the file for every line, so each line reaches disk as soon as
     * it is read, at the cost of one open per line. Text is encoded with the platform default
     * charset and ends in CRLF.
     */
    private void appendLine(File file, String line) {
        line += "\r\n";
        // A failed create is only printed; the append below still runs.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            fos.write(line.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new StopLogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.chaos.STOP_LOG_INNER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported: from SDK 34 a runtime receiver for a non-system action needs the flag.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        if (logThread == null) {
            logThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLogcat();
                }
            });
            logThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the reader loop and kills logcat so the thread unblocks; the receiver is
        // unregistered here to balance its registration in onCreate.
        running = false;
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        stopSelf();
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system will not recreate the service after killing it, so capture resumes only on an
        // explicit start.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    /**
     * Stops capture on the action registered in onCreate while the service itself keeps running;
     * it repeats the stop steps of onDestroy and also drops the logThread reference.
     */
    class StopLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrovex.chaos.STOP_LOG_INNER".equals(action)) {
                try {
                    ChaosLogService.this.running = false;
                    if (ChaosLogService.this.logcatProcess != null) {
                        ChaosLogService.this.logcatProcess.destroy();
                    }
                    ChaosLogService.this.logThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Runs a one-shot cleanup screen. onCreate wires the views, starts the cleaning animation and
 * calls startClean. startClean shows the cleaning layout and moves the work to a background
 * thread: it kills other listed processes, clears this package's cache and builds a result
 * message. The result is posted to the main thread through handler so view changes happen there,
 * no sooner than three seconds after the start. The OK button then hides this app's tasks from
 * recents and closes the screen.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.helper.utils.ImmersiveHelper;
import com.welrovex.chaosapp.R;

import java.util.List;

public class PluginCleanActivity extends Activity {

    TextView btnOk;
    LinearLayout llCleanResult;
    LinearLayout llClean;
    TextView tvCleanResult;
    ImageView ivCleaning;
    AnimationDrawable cleaningAnim;
    /**
     * Created on the main thread together with the activity, so runnables posted from the worker
     * run on the UI thread.
     */
    Handler handler = new Handler();

    private void startClean() {
        try {
            final long startTime = System.currentTimeMillis();
            llClean.setVisibility(View.VISIBLE);
            llCleanResult.setVisibility(View.GONE);
            Thread cleanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 清理进程
                    try {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
                        for (ActivityManager.RunningAppProcessInfo info : processList) {
                            // Skips its own pid so the cleanup screen keeps running; any exception
                            // in this block is printed and the cache step still runs.
                            if (info.pid != android.os.Process.myPid()) {
                                android.os.Process.killProcess(info.pid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 清理cache
                    long cleanSize = FileUtils.cleanCache(getPackageName());
                    final String res;
                    // A size of zero or less picks the already-clean message instead of the
                    // formatted size.
                    if (cleanSize > 0) {
                        res = "共清理" + StringUtil.formatSize(cleanSize) + "垃圾";
                    } else {
                        res = "目前分身很干净";
                    }

                    // Keeps the animation up for at least 3000 ms: work taking 1200 ms gives an
                    // 1800 ms delay, while work taking 3500 ms gives -500 and posts at once.
                    final long sleepTime = 3000 - (System.currentTimeMillis() - startTime);
                    if (sleepTime > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                llCleanResult.setVisibility(View.VISIBLE);
                                llClean.setVisibility(View.GONE);
                                tvCleanResult.setText(res);
                                btnOk.setVisibility(View.VISIBLE);
                                cleaningAnim.stop();
                            }
                        }, sleepTime);
                    } else {
                        // Same result update as the delayed branch, with no delay.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                llCleanResult.setVisibility(View.VISIBLE);
                                llClean.setVisibility(View.GONE);
                                tvCleanResult.setText(res);
                                btnOk.setVisibility(View.VISIBLE);
                                cleaningAnim.stop();
                            }
                        });
                    }
                }
            });
            cleanThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveHelper.setImmersiveFullscreen(this);
        setContentView(R.layout.activity_plugin_clean);

        btnOk = findViewById(R.id.tv_btn_ok);
        llCleanResult = findViewById(R.id.ll_clean_result);
        llClean = findViewById(R.id.ll_clean);
        tvCleanResult = findViewById(R.id.tv_clean_result);
        ivCleaning = findViewById(R.id.iv_cleaning);
        btnOk.setVisibility(View.GONE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // getAppTasks exists only from Lollipop, so older versions just finish.
                    if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
                        for (ActivityManager.AppTask task : appTasks) {
                            task.setExcludeFromRecents(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        // Expects the layout to give the image an AnimationDrawable background, otherwise the cast
        // throws; it is started before startClean and stopped by the result runnable.
        cleaningAnim = (AnimationDrawable) ivCleaning.getBackground();
        cleaningAnim.start();
        startClean();
    }
}

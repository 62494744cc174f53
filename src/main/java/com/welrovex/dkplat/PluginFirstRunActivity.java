/*
 * Acts as a gate before SplashActivity, with an optional four-digit PIN screen. onCreate first
 * routes a clean request to PluginCleanActivity and skips the gate when
 * BLYApplication.isLockFirstRun is cleared. Otherwise it loads the expected PIN, from intent
 * extras on SDK M and later or from LockStore on older versions. Keypad taps reach appendDigit and
 * deleteDigit through onClick, which edit inputPwd and repaint the four dots. The fourth digit
 * schedules verifyPassword, which either opens the splash or resets the entry with a shake and
 * vibration.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.StringUtils;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.activity.SplashActivity;
import com.welrovex.chaosapp.application.BLYApplication;

public class PluginFirstRunActivity extends Activity implements View.OnClickListener {

    /**
     * Expected PIN; stays empty unless onCreate loads one.
     */
    private String correctPwd = "";
    private int startMode = 0;
    /**
     * Digits entered so far, never more than four.
     */
    private String inputPwd = "";

    private Vibrator vibrator;
    View pwdDot1;
    View pwdDot2;
    View pwdDot3;
    View pwdDot4;
    LinearLayout llPwdArea;

    private void shakeAnimation() {
        // With repeat -1 the pattern plays once: wait 200 ms, vibrate 200 ms, wait 200 ms, vibrate
        // 200 ms.
        long[] pattern = {200, 200, 200, 200};

        vibrator.vibrate(pattern, -1);
        TranslateAnimation shakeAnimation = new TranslateAnimation(
                50.0f, -50.0f, 0, 0);
        shakeAnimation.setInterpolator(new OvershootInterpolator());
        shakeAnimation.setDuration(50);
        // Six repeats in reverse mode give seven 50 ms sweeps between +50 and -50 pixels, about
        // 350 ms of shaking.
        shakeAnimation.setRepeatCount(6);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        llPwdArea.startAnimation(shakeAnimation);
    }

    private void openSplash(boolean checkPwd) {
        Intent intent = new Intent(PluginFirstRunActivity.this, SplashActivity.class);
        intent.putExtra("startMode", startMode);
        // On M and later the check flag is passed on, and the lock flag is cleared only when no
        // check is asked for; on older versions it is always cleared.
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra("checkPwd", checkPwd);
            if (!checkPwd) {
                BLYApplication.isLockFirstRun = false;
            }
        } else {
            BLYApplication.isLockFirstRun = false;
        }
        startActivity(intent);
        finish();
        // Zero animations make the switch to the splash screen instant.
        overridePendingTransition(0, 0);
    }

    Handler handler = new Handler();

    private void deleteDigit() {
        int oldSize = inputPwd.length();
        if (oldSize == 0) {
            return;
        }
        // Drops the last digit, so 123 becomes 12 and two dots stay filled.
        inputPwd = inputPwd.substring(0, oldSize - 1);
        updateDots();
    }

    private void appendDigit(Object tagObj) {
        if (tagObj == null) {
            return;
        }
        // Each key's tag holds its digit; a tag that does not parse is printed and ignored.
        Integer digit = null;
        try {
            digit = Integer.parseInt(tagObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (digit == null) {
            return;
        }

        int len = inputPwd.length();
        // Taps after the fourth digit are ignored until a failed check clears the entry.
        if (len >= 4) {
            return;
        }

        inputPwd += digit;

        updateDots();
        if (inputPwd.length() == 4) {
            // The check runs 100 ms later, after the fourth dot has been repainted filled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyPassword();
                }
            }, 100);

        }
    }

    /**
     * Fills the first len dots and outlines the rest: len 2 gives dots 1 and 2 filled and dots 3
     * and 4 outlined, and any length outside 1 to 4 outlines all of them.
     */
    private void updateDots() {
        int len = inputPwd.length();
        if (len == 4) {
            pwdDot1.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot2.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot3.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot4.setBackgroundResource(R.drawable.bg_cycle_blue);
        } else if (len == 3) {
            pwdDot1.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot2.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot3.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot4.setBackgroundResource(R.drawable.bg_cycle_border_blue);
        } else if (len == 2) {
            pwdDot1.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot2.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot3.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot4.setBackgroundResource(R.drawable.bg_cycle_border_blue);
        } else if (len == 1) {
            pwdDot1.setBackgroundResource(R.drawable.bg_cycle_blue);
            pwdDot2.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot3.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot4.setBackgroundResource(R.drawable.bg_cycle_border_blue);
        } else {
            pwdDot1.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot2.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot3.setBackgroundResource(R.drawable.bg_cycle_border_blue);
            pwdDot4.setBackgroundResource(R.drawable.bg_cycle_border_blue);
        }

    }

    private void verifyPassword() {
        if (correctPwd.equals(inputPwd)) {
            openSplash(false);
        } else {
            // A wrong PIN clears the whole entry, not just the last digit.
            inputPwd = "";
            updateDots();
            shakeAnimation();
        }
    }

    /**
     * Called before setContentView, as requestWindowFeature throws once content is set; any
     * failure is printed and the remaining steps are skipped.
     */
    public static void openFullScreenModel(Activity activity) {
        try {
            // 刘海全屏设定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // On P and later, content may extend into the display cutout along the short
                // edges.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            View decorView = activity.getWindow().getDecorView();
            int option = decorView.getSystemUiVisibility();
            // The flags are ORed onto the current ones, so earlier visibility settings are kept.
            option |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setSystemUiVisibility(option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        // All digit keys share one path; the digit comes from the view's tag, not its id.
        switch (view.getId()) {
            case R.id.tv_1:
            case R.id.tv_2:
            case R.id.tv_3:
            case R.id.tv_4:
            case R.id.tv_5:
            case R.id.tv_6:
            case R.id.tv_7:
            case R.id.tv_8:
            case R.id.tv_9:
            case R.id.tv_0:
                Object tagObj = view.getTag();
                appendDigit(tagObj);
                break;
            case R.id.tv_del:
                deleteDigit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openFullScreenModel(this);
        // A clean request takes priority over the lock and never reaches the PIN screen.
        boolean isClean = getIntent().getBooleanExtra("isClean", false);
        startMode = getIntent().getIntExtra("startMode", 0);
        if (isClean) {
            startActivity(new Intent(PluginFirstRunActivity.this, PluginCleanActivity.class));
            finish();
            return;
        }

        // A cleared lock flag, such as after an earlier openSplash that cleared it, goes straight
        // to the splash.
        if (!BLYApplication.isLockFirstRun) {
            openSplash(false);
            return;
        }

        try {
            if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later the PIN comes only from the ck and pwd extras; without ck the
                // splash is opened with checkPwd true.
                boolean isCheck = getIntent().getBooleanExtra("ck", false);
                if (isCheck) {
                    correctPwd = getIntent().getStringExtra("pwd");
                    if (StringUtils.isNullOrEmpty(correctPwd)) {
                        openSplash(false);
                    }
                } else {
                    openSplash(true);
                }
            } else {
                // Older versions read the PIN from LockStore; no stored lock or an empty PIN opens
                // the splash directly.
                if (!LockStore.lockExists(getPackageName())) {
                    openSplash(false);
                    return;
                }
                correctPwd = LockStore.readLock();
                if (StringUtils.isNullOrEmpty(correctPwd)) {
                    openSplash(false);
                    return;
                }
            }
        } catch (Exception e) {
            // Any error while loading the PIN falls back to opening the splash without a check.
            e.printStackTrace();
            openSplash(false);
            return;
        }
        setContentView(R.layout.activity_plugin_lock);

        pwdDot1 = findViewById(R.id.v1);
        pwdDot2 = findViewById(R.id.v2);
        pwdDot3 = findViewById(R.id.v3);
        pwdDot4 = findViewById(R.id.v4);
        llPwdArea = (LinearLayout) findViewById(R.id.ll_pwd_area);

        findViewById(R.id.tv_0).setOnClickListener(this);
        findViewById(R.id.tv_1).setOnClickListener(this);
        findViewById(R.id.tv_2).setOnClickListener(this);
        findViewById(R.id.tv_3).setOnClickListener(this);
        findViewById(R.id.tv_4).setOnClickListener(this);
        findViewById(R.id.tv_5).setOnClickListener(this);
        findViewById(R.id.tv_6).setOnClickListener(this);
        findViewById(R.id.tv_7).setOnClickListener(this);
        findViewById(R.id.tv_8).setOnClickListener(this);
        findViewById(R.id.tv_9).setOnClickListener(this);
        findViewById(R.id.tv_del).setOnClickListener(this);
        // Obtained once the keypad is built; onStop cancels any vibration still running.
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}

/*
 * Splash screen that prepares a virtual environment and then starts the plugin app inside it.
 * onCreate binds the views, requires the dkplat package and the plugin's package info, shows the
 * plugin theme as a preview and calls checkPermissions. checkPermissions asks for permissions one
 * at a time and is re-entered from the result callbacks. It then reads a password and member info
 * from a content provider, or from MemberStore before Android M, and passes them to
 * handleMemberInfo. handleMemberInfo starts a worker thread that may load an ad, installs or
 * refreshes the plugin and launches it. The volatile adLoading flag ties the ad to the launch:
 * launchPlugin polls it until the ad timer, the skip button, onResume or an ad failure clears it.
 */
package com.welrovex.chaosapp.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.chaos.constants.ThirdpartAppUtil;
import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.am.AttributeCache;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.helper.utils.ImmersiveHelper;
import com.welrovex.chaos.helper.utils.PackageUtils;
import com.welrovex.chaos.parcel.AppTaskInfo;
import com.welrovex.chaos.parcel.InstallResult;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaosapp.R;
import com.welrovex.chaosapp.application.BLYApplication;
import com.welrovex.dkplat.PluginFirstRunActivity;
import com.welrovex.dkplat.ApkDownloader;
import com.welrovex.dkplat.DeviceId;
import com.welrovex.dkplat.DeviceReporter;
import com.welrovex.dkplat.DisplayUtils;
import com.welrovex.dkplat.MemberStore;
import com.welrovex.dkplat.MultiInstallChecker;
import com.welrovex.dkplat.PrefsStore;
import com.welrovex.dkplat.SecurityCheck;
import com.welrovex.dkplat.StringUtil;
import com.welrovex.dkplat.aidl.MemberInfo;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import ref.android.app.ActivityManagerL;
import ref.com.android.internal.R_Hide;

import static com.welrovex.chaos.core.ChaosRuntime.FIX_TIME;
import static com.welrovex.chaos.core.ChaosRuntime.PLUGIN_NAME;
import static com.welrovex.chaos.core.ChaosRuntime.PLUGIN_PACKAGE;
import static com.welrovex.chaos.core.ChaosRuntime.SDK_INT;
import static com.welrovex.chaos.core.ChaosRuntime.is64BitProcess;

public class SplashActivity extends Activity {
    /**
     * Sent 2500 ms after an ad is shown, and handling it clears adLoading. SHOW_SKIP_TEXT reveals
     * the skip text.
     */
    static final int SHOW_AD_DELAY = 1024;
    static final int SHOW_SKIP_TEXT = 1025;

    final String tag = SplashActivity.class.getSimpleName();

    /**
     * Read from the "checkPwd" extra, which defaults to true. When it is set, a non-empty password
     * from the provider sends the user to PluginFirstRunActivity instead of launching the plugin.
     */
    boolean checkPassword = true;
    /**
     * Taken from the "startMode" extra. Mode 1 forces auto PiP on in handleMemberInfo.
     */
    int startMode = 0;
    /**
     * onCreate returns before checkPermissions when this is null, so initPlugin reads it without a
     * null check.
     */
    PackageInfo pluginPackageInfo = null;
    PackageInfo dkplatPackageInfo = null;
    /**
     * onKeyDown checks this flag, and only showStatus with unblockBack set clears it. It is
     * separate from backPressBlocked, which onBackPressed checks and callers clear directly.
     */
    boolean backKeyBlocked = true;
    /**
     * Set on the worker thread to whether the plugin was not already running. It decides whether a
     * free member sees an ad, whether a plugin run is reported, and whether the launch runs on the
     * worker thread or is posted.
     */
    boolean firstRun = true;
    long startTime = 0L;
    /**
     * Each of these flags is set before its request, so each permission is asked for at most once
     * per activity instance. Re-entering checkPermissions then moves on to the next step.
     */
    boolean phonePermissionRequested = false;
    boolean storagePermissionRequested = false;
    boolean locationPermissionRequested = false;
    /**
     * Volatile because UI-thread code and AdResponseHandler write it while launchPlugin polls it
     * on the worker thread. While it is true, the plugin launch waits.
     */
    volatile boolean adLoading = false;
    /**
     * Set when the ad is opened, so a later onResume clears adLoading.
     */
    boolean downloadDialogShown = false;
    Drawable windowBackground = null;
    boolean backPressBlocked = true;

    FrameLayout adPreviewLayout;
    ImageView adPreviewImage;
    TextView previewStatusText;
    LinearLayout bottomLayout;
    ImageView loadingImage;
    TextView statusText;
    LinearLayout centerLoadingLayout;
    ImageView centerLoadingImage;
    TextView centerStatusText;
    LinearLayout expiredLayout;
    LinearLayout expiredTipLayout;
    ImageView adImage;
    TextView skipText;
    TextView expiredTipText;

    /**
     * It is created with the no-argument constructor while the activity is built on the main
     * thread, so its messages and the runnables that showStatus and applyPluginTheme post run on
     * the main looper.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (SHOW_AD_DELAY == what) {
                adLoading = false;
            } else if (SHOW_SKIP_TEXT == what) {
                skipText.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs on the UI thread with the member info from checkPermissions, which may be null when the
     * provider data could not be read. A recorded PiP task ends the splash without launching.
     * Otherwise a worker thread decides the ad and expiry UI and then calls initPlugin, which
     * blocks that thread while an ad is loading.
     */
    private void handleMemberInfo(final MemberInfo memberInfo) {
        // The member counts as VIP only when it exists and its vip type is exactly 1.
        ChaosCore.getInstance().setVip(memberInfo != null && memberInfo.getVipType() == 1);
        boolean enable = ActivityManagerProxy.getInstance().isAutoPipEnabled();
        // Mode 1 forces auto PiP on. For other modes the setting is written only when it is
        // already off, so an enabled setting stays enabled.
        if (startMode == 1) {
            ActivityManagerProxy.getInstance().setAutoPipEnabled(true);
        } else {
            if (!enable) {
                ActivityManagerProxy.getInstance().setAutoPipEnabled(false);
            }
        }
        // When the proxy reports a PiP task id other than -1, the splash finishes and removes its
        // task without starting the plugin.
        if (ActivityManagerProxy.getInstance().getPipTaskId2() != -1) {
            backPressBlocked = false;
            finish();
            removeSelfTask();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read first, because both the ad condition below and launchPlugin depend on
                    // it.
                    firstRun = !ActivityManagerProxy.getInstance().isPluginRunning2(PLUGIN_PACKAGE);
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            expiredLayout.setVisibility(View.GONE);
                            expiredTipLayout.setVisibility(View.GONE);
                            showStatus("正在启动虚拟机", false, false);
                        }
                    });

                    if (memberInfo != null) {
                        if (memberInfo.getVipType() == 0) {
                            // A free member sees an ad only when the member data allows it and the
                            // plugin was not already running.
                            if (memberInfo.getShowAd() == 1 && firstRun) {
                                String tag = SplashActivity.this.tag;
                                loadSplashAd();
                            }
                            // A free member with pay mode 0 on a duplicate install gets the
                            // expired screen. This thread then returns before initPlugin, so the
                            // plugin is never started.
                            if (MultiInstallChecker.isDuplicateInstall(SplashActivity.this, getPackageName(), PLUGIN_PACKAGE)) {
                                if (memberInfo.getPayMode() == 0) {
                                    SplashActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            expiredLayout.setVisibility(View.VISIBLE);
                                            showStatus("VIP到期无法启动", false, true);
                                        }
                                    });
                                    backPressBlocked = false;
                                    return;
                                }
                            }
                        } else {
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adImage.setVisibility(View.GONE);
                                    skipText.setVisibility(View.GONE);
                                }
                            });

                            long expireTime = memberInfo.getExpiredTime();
                            if (memberInfo.getPayMode() == 0) {
                                boolean isDK = MultiInstallChecker.isDuplicateInstall(SplashActivity.this, getPackageName(), PLUGIN_PACKAGE);
                                // An expiry value of exactly 1 skips the tip. Otherwise the tip
                                // appears when expiry is less than three days away.
                                if (1L != expireTime && isDK) {
                                    long now = System.currentTimeMillis();
                                    long threeDay = 3 * 24 * 3600 * 1000L;
                                    if ((now + threeDay) > expireTime) {
                                        // Rounds the remaining time up to whole days. With 1.5
                                        // days left, (1.5 d + 1 d - 1 ms) / 1 d = 2. At 0.5 days
                                        // past expiry the result is 0. At 2 days past it is -1,
                                        // which the clamp below turns into 0.
                                        long leftDays = (expireTime - now + 24 * 3600 * 1000 - 1L) / (24 * 3600 * 1000L);
                                        if (leftDays < 0) {
                                            leftDays = 0;
                                        }
                                        final long clampedDays = leftDays;
                                        SplashActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                expiredTipText.setText("会员即将在" + clampedDays + "天后过期，请及时续期");
                                                expiredTipLayout.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else {
                        // Missing member info is handled like an ad-eligible free member, except
                        // that firstRun is not checked.
                        loadSplashAd();
                    }
                    // Reached unless the expired branch returned or an exception was thrown. It
                    // blocks inside launchPlugin while adLoading is true.
                    initPlugin();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure anywhere in this thread only unblocks back presses, and no status
                    // is shown.
                    backPressBlocked = false;
                }
            }
        }).start();
    }

    /**
     * Finishes recent tasks, other than the current one, for which the proxy returns no plugin
     * task info. It runs only on Lollipop and later and takes ids from taskId on Q and later.
     * Nothing is finished when the intent does not resolve, and exceptions are printed and
     * ignored.
     */
    private void finishDuplicateTasks(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                // At most 100 recent tasks are examined.
                List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(100, 0);
                int currentTaskId = getTaskId();
                ResolveInfo intentResolveInfo = getPackageManager().resolveActivity(intent, 0);
                Set<Integer> pipTaskIdSet = new HashSet<>();
                if (intentResolveInfo != null) {
                    for (int i = 0; i < tasks.size(); i++) {
                        ActivityManager.RecentTaskInfo task = tasks.get(i);
                        int taskId = task.id;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            taskId = task.taskId;
                        }
                        if (currentTaskId != taskId) {
                            AppTaskInfo pluginTaskInfo = ActivityManagerProxy.getInstance().getTaskInfo2(taskId);
                            if (pluginTaskInfo == null) {
                                pipTaskIdSet.add(taskId);
                            }
                        }
                    }
                }
                if (pipTaskIdSet.size() > 0) {
                    // Only tasks returned by getAppTasks, which belong to this app, can be
                    // finished.
                    for (ActivityManager.AppTask appTask : am.getAppTasks()) {
                        ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
                        int taskId = info.id;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            taskId = info.taskId;
                        }
                        if (pipTaskIdSet.contains(taskId)) {
                            appTask.finishAndRemoveTask();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the dkplat launcher activity in a new task. Tag 1 adds the "charge" extra, which is
     * how the expired button calls it. A missing launch intent throws inside the try, and the
     * error is printed and ignored.
     */
    private void launchDkplatApp(int tag) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.welrovex.dkplat");
            if (1 == tag) {
                intent.putExtra("charge", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether to install the plugin into the virtual core again, then launches it. An
     * install happens when the core has no plugin info, when the stored FIX_TIME differs from the
     * runtime constant, or when the installed copy's version, SDK level or bitness no longer
     * match. An install failure or exception shows a status and returns without launching.
     */
    private void initPlugin() {
        try {
            boolean install = false;
            PluginInfo info = ChaosCore.getInstance().getPluginInfo2(PLUGIN_PACKAGE);
            if (info == null) {
                showStatus("首次运行，正在初始化，请稍候", true, false);
                install = true;
            } else {
                String fixed = PrefsStore.getString2("FIX_TIME");
                // A changed FIX_TIME also removes known third-party apps. The new value is stored
                // only after a successful install, so a failed install is retried on the next run.
                if (!FIX_TIME.equals(fixed)) {
                    ThirdpartAppUtil.removeKnownThirdpartApps();
                    install = true;
                } else if (info.versionCode != pluginPackageInfo.versionCode || !pluginPackageInfo.versionName.equals(info.versionName)
                        || info.sdkInt != SDK_INT || (is64BitProcess && info.bitness == 1) || (!is64BitProcess && info.bitness == 0)) {
                    // For example, a 64-bit process with recorded bitness 1, or a 32-bit process
                    // with bitness 0, forces a reinstall. So does any version or SDK mismatch.
                    install = true;
                }

            }

            if (install) {
                // For this one plugin package, two directories under its files folder are deleted
                // before the reinstall.
                if ("com.ifreetalk.ftalk".equals(PLUGIN_PACKAGE)) {
                    File parent = new File(VirtualDirs.getUserPackageDir(PLUGIN_PACKAGE), "files");
                    FileUtils.deletePath(new File(parent,"DecRawsoLib").getAbsolutePath());
                    FileUtils.deletePath(new File(parent, "DecRawsoLibV2").getAbsolutePath());
                }
                try {
                    InstallResult r = ChaosCore.getInstance().installPlugin2(PLUGIN_PACKAGE);
                    if (!r.success) {
                        showStatus(PLUGIN_NAME + " 初始化安装失败", true, true);
                        backPressBlocked = false;
                        return;
                    } else {
                        PrefsStore.putString("FIX_TIME", FIX_TIME);
                    }
                } catch (Exception e) {
                    showStatus(PLUGIN_NAME + " 初始化安装异常", true, true);
                    backPressBlocked = false;
                    return;
                }
            }
            // Runs whether or not an install was needed, just before the launch.
            ThirdpartAppUtil.checkThirdpartApps(PLUGIN_PACKAGE);

            launchPlugin();

        } catch (Exception e) {
            Log.e(tag, "启动异常", e);
            backPressBlocked = false;
            showStatus(PLUGIN_NAME + "分身初始化失败", true, true);
        }
    }

    /**
     * Duplicate tasks are cleared before the plugin activity is started through the proxy. The
     * splash then unblocks back presses, calls removeSelfTask and finishes with no transition
     * animation.
     */
    private void startPluginActivity(Intent intent) {
        finishDuplicateTasks(intent);
        ActivityManagerProxy.getInstance().startActivityByIntent(intent);
        backPressBlocked = false;
        removeSelfTask();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * On Lollipop and later, it excludes from recents the first app task whose base activity is
     * PluginFirstRunActivity, then stops. Before Lollipop, it removes the current task through the
     * reflected removeTask method when that method is available. Errors are printed and ignored.
     */
    private void removeSelfTask() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                for (ActivityManager.AppTask task : tasks) {
                    ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                    if (taskInfo.baseIntent != null && taskInfo.baseIntent.getComponent() != null) {
                        String name = taskInfo.baseIntent.getComponent().getClassName();
                        if (PluginFirstRunActivity.class.getName().equals(name)) {
                            task.setExcludeFromRecents(true);
                            return;
                        }
                    }
                }
            } else {
                if (ActivityManagerL.removeTask != null) {
                    ActivityManagerL.removeTask.invoke(am, getTaskId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ad is gated by the time of the first ad check stored in PrefsStore. The first call only
     * records the current time. Later calls return until 259,200,000 ms, which is three days, have
     * passed. adLoading is then set before the request, so the launchPlugin call that follows on
     * this thread waits for the ad outcome.
     */
    private void loadSplashAd() {
        Log.e("广告", "runAdLogic");
        long firstRunTime = PrefsStore.getLong2("AD_FIRST_RUN_TIME", 0L);
        if (firstRunTime == 0L) {
            PrefsStore.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis());
            return;
        }

        long interval = System.currentTimeMillis() - firstRunTime;

        if (interval < 259200000L) {
            return;
        }

        adLoading = true;
        DeviceReporter.getInstance().report("0", new AdResponseHandler(this));
    }

    /**
     * A re-entrant startup sequence. Each pass skips permissions already requested and returns
     * after issuing a new request, and onRequestPermissionsResult calls it again whatever the user
     * answered. After phone, storage and, when the plugin needs it, location, it sets the device
     * id, checks the signature and fetches the password and member info.
     */
    private void checkPermissions() {
        if (!phonePermissionRequested) {
            phonePermissionRequested = true;
            // Uses request code 1. Storage and location both use 2, and the result handler treats
            // the two codes alike.
            if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{permission.READ_PHONE_STATE}, 1);
                return;
            }
        }

        if (!storagePermissionRequested) {
            storagePermissionRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, 2);
                return;
            }
        }

        if (!locationPermissionRequested && PackageUtils.requiresLocation(PLUGIN_PACKAGE)) {
            locationPermissionRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 2);
                return;
            }
        }

        ChaosRuntime.IMEI = DeviceId.getUuid(getApplicationContext());
        if (!SecurityCheck.verifySignature(SplashActivity.this)) {
            return;
        }
        // On Android M and later everything is read from the dkplat content provider. Older
        // versions load member info from MemberStore.
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Uri authority = Uri.parse("content://com.welrovex.dkplat.PluginProvider");
                Bundle bundle = getContentResolver().call(authority, "pwd", getPackageName(), null);
                // A null bundle ends startup with a status message. showStatus with unblockBack
                // set, together with the next line, releases both back flags.
                if (bundle == null) {
                    showStatus("请安装最新版的小X分身", true, true);
                    backPressBlocked = false;
                    return;
                }
                String pwd = bundle.getString("data");
                if (StringUtil.isNotEmpty(pwd)) {
                    // With checkPassword set, a non-empty password passes control to
                    // PluginFirstRunActivity with the "pwd" and "ck" extras, and this splash
                    // finishes without animation.
                    if (checkPassword) {
                        Intent intent = new Intent(SplashActivity.this, PluginFirstRunActivity.class);
                        intent.putExtra("pwd", pwd);
                        intent.putExtra("ck", true);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    }
                }
                MemberInfo memberInfo = null;
                // Any exception while reading the member data is swallowed and leaves memberInfo
                // null, which handleMemberInfo treats as no member.
                try {
                    Bundle memberBundle = getContentResolver().call(Uri.parse("content://com.welrovex.dkplat.PluginProvider"), "getMemberInfo", null, null);
                    if (memberBundle == null) {
                        showStatus("请安装最新版的小X分身", true, true);
                        backPressBlocked = false;
                        return;
                    }
                    byte[] member = memberBundle.getByteArray("data");
                    if (member == null) {
                        showStatus("请安装最新版的小X分身", true, true);
                        backPressBlocked = false;
                        return;
                    } else {
                        // The bytes are a marshalled Parcel. The read position is reset to 0
                        // before MemberInfo reads it, and the parcel is recycled afterwards.
                        Parcel temp = Parcel.obtain();
                        temp.unmarshall(member, 0, member.length);
                        temp.setDataPosition(0);
                        memberInfo = new MemberInfo(temp);
                        temp.recycle();
                    }
                } catch (Exception e) {

                }
                handleMemberInfo(memberInfo);

            } catch (Exception e) {
                // Reached when the provider call itself throws. It asks dkplat to handle a startup
                // intent and waits for the result in onActivityResult under code 888. When no
                // activity can handle the intent, startup ends with a status.
                Intent intent = new Intent();
                intent.setAction("com.welrovex.dkplat.startup");
                intent.putExtra(Intent.EXTRA_TEXT, getPackageName());
                intent.setType("text/plain");
                intent.setPackage("com.welrovex.dkplat");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, 888);
                } else {
                    backPressBlocked = false;
                    showStatus("请安装最新版的小X分身", true, true);
                }
            }
        } else {
            MemberInfo memberInfo = MemberStore.loadMemberInfo();
            handleMemberInfo(memberInfo);
        }
    }

    /**
     * Runs on the UI handler so that the splash takes on the theme of the plugin's main activity
     * and, when suitable, shows its window background as a preview. The INFO-category activity is
     * preferred, with the launcher activity as fallback. The activity theme falls back to the
     * application theme. Any exception ends the attempt silently.
     */
    private void applyPluginTheme(final PackageInfo packageInfo) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_INFO);
                    intent.setPackage(PLUGIN_PACKAGE);
                    List<ResolveInfo> list = ChaosCore.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                    if (list == null || list.size() <= 0) {
                        intent.removeCategory(Intent.CATEGORY_INFO);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setPackage(PLUGIN_PACKAGE);
                        list = ChaosCore.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                    }

                    if (list == null || list.size() <= 0) {
                        return;
                    }
                    ActivityInfo mainActivity = list.get(0).activityInfo;
                    // 搜集theme
                    int pluginTheme = mainActivity.theme;
                    if (pluginTheme == 0) {
                        pluginTheme = packageInfo.applicationInfo.theme;
                    }
                    setTheme(pluginTheme);

                    AttributeCache.init(SplashActivity.this);
                    AttributeCache.StyledAttributes sa = AttributeCache.getInstance().obtainStyledAttributes(mainActivity.packageName, pluginTheme, R_Hide.styleable.Window.get());
                    if (sa != null) {
                        boolean fullScreenFlag = sa.attributes.getBoolean(R_Hide.styleable.Window_windowFullscreen.get(), false);
                        boolean disablePreview = sa.attributes.getBoolean(R_Hide.styleable.Window_windowDisablePreview.get(), false);
                        boolean translucentCompat = sa.attributes.getBoolean(R_Hide.styleable.Window_windowIsTranslucent.get(), false);
                        // Themes that disable the preview or are translucent keep the default
                        // splash look.
                        if (disablePreview || translucentCompat) {
                            return;
                        }
                        if (fullScreenFlag) {

                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        try {
                            windowBackground = sa.attributes.getDrawable(R_Hide.styleable.Window_windowBackground.get());
                        } catch (Throwable e) {
                        }
                        // Falls back to the View background attribute when the theme gives no
                        // window background.
                        if (windowBackground == null) {
                            AttributeCache.StyledAttributes viewSa = AttributeCache.getInstance().obtainStyledAttributes(mainActivity.packageName, pluginTheme, R_Hide.styleable.View.get());
                            if (viewSa != null) {
                                try {
                                    windowBackground = viewSa.attributes.getDrawable(R_Hide.styleable.View_background.get());
                                } catch (Throwable e) {
                                }
                            }
                        }
                        // Only a LayerDrawable at least 200 px wide and no larger than the screen
                        // is shown. For example, 300x500 on a 1080x1920 screen is shown, but a
                        // drawable 150 px wide is not. A null or non-layer background hides the
                        // preview, while a layer drawable that fails the size check leaves the
                        // visibility unchanged.
                        if (windowBackground != null && (windowBackground instanceof LayerDrawable)) {
                            int width = windowBackground.getIntrinsicWidth();
                            int height = windowBackground.getIntrinsicHeight();
                            Point size = DisplayUtils.getScreenSize(getApplicationContext());
                            if (width >= 200 && width <= size.x && height <= size.y) {
                                adPreviewImage.setBackground(windowBackground);
                                adPreviewLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            adPreviewLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A "yes" answer starts an ApkDownloader with the landing URL and the monitor object. Setting
     * downloadDialogShown makes a later onResume clear adLoading. SHOW_AD_DELAY is not cancelled
     * here, so the ad timer can still release the launch.
     */
    final void showDownloadDialog(final String url, final JSONObject config) {
        try {
            downloadDialogShown = true;
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("提示");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("确认下载吗");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ApkDownloader downloader = new ApkDownloader(url, config);
                    downloader.start();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from the worker thread because the work is posted to uiHandler. The text goes
     * to both status views, and single also shows it in the preview text. unblockBack clears only
     * backKeyBlocked, so callers clear backPressBlocked themselves. Exceptions are swallowed.
     */
    private void showStatus(final String text, final boolean single, final boolean unblockBack) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    statusText.setText(text);
                    centerStatusText.setText(text);
                    if (single) {
                        if (!previewStatusText.isShown()) {
                            previewStatusText.setVisibility(View.VISIBLE);
                        }
                        previewStatusText.setText(text);
                    }
                    if (unblockBack) {
                        backKeyBlocked = false;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Both loading images share one Animation instance with a linear interpolator, so they run in
     * step.
     */
    private void startLoadingAnimation() {
        Animation loadingAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.circle_load_animation);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnim.setInterpolator(lin);
        loadingImage.startAnimation(loadingAnim);
        centerLoadingImage.startAnimation(loadingAnim);
    }

    /**
     * Called on the worker thread from initPlugin. It polls adLoading every 100 ms and blocks
     * until an ad path clears it, and it continues at once when no ad is loading. It reports a
     * first run, then resolves the plugin's launcher intent through the host package manager. On a
     * first run the start happens on this thread. Otherwise it is posted to
     * ChaosRuntime.sUIHandler.
     */
    private void launchPlugin() {
        while (adLoading) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (firstRun) {
            BLYApplication.getApp().reportPluginRun();
        }
        try {
            final Intent pluginIntent = getPackageManager().getLaunchIntentForPackage(PLUGIN_PACKAGE);
            if (pluginIntent == null) {
                // With unblockBack false, backKeyBlocked stays set here; only backPressBlocked is
                // released.
                showStatus("分身启动失败，找不到" + PLUGIN_NAME + "的默认启动页", true, false);
                backPressBlocked = false;
                return;
            }

            if (firstRun) {
                startPluginActivity(pluginIntent);
            } else {
                ChaosRuntime.sUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPluginActivity(pluginIntent);
                    }
                });
            }
        } catch (Exception e) {
            showStatus("分身启动失败，请尝试杀掉进程重试", true, true);
            Log.e(tag, "启动异常", e);
            backPressBlocked = false;
        }
    }

    /**
     * Called when the ad is skipped, before the animation restarts, and from onDestroy.
     */
    private void stopAnimations() {
        try {
            if (centerLoadingImage != null)
                centerLoadingImage.clearAnimation();
            if (loadingImage != null)
                loadingImage.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Code 888 is the startup intent sent to dkplat from checkPermissions. A RESULT_OK reply runs
     * the sequence again, which skips the permissions already requested and calls the provider
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 888) {
                checkPermissions();
            }
        }
    }

    /**
     * Back presses are ignored until backPressBlocked is cleared. After that, removeSelfTask runs
     * before the default handling.
     */
    @Override
    public void onBackPressed() {
        if (backPressBlocked) {
            return;
        }
        removeSelfTask();
        super.onBackPressed();
    }

    /**
     * View binding and the loading animation come first, so status messages have views to write
     * to. Startup stops with a status if the dkplat package is not installed or the virtual core
     * lacks the plugin's package info. The intent extras are read before checkPermissions because
     * that sequence uses checkPassword and startMode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveHelper.setImmersiveFullscreen(this);
        setContentView(R.layout.activity_splash);
        startTime = System.currentTimeMillis();
        adPreviewLayout = findViewById(R.id.fl_app_preview);
        adPreviewImage = findViewById(R.id.iv_app_preview);
        previewStatusText = findViewById(R.id.tv_status_app_preview);
        bottomLayout = findViewById(R.id.ll_bottom);
        ImageView logoView = findViewById(R.id.iv_logo);
        ImageView logoViewCenter = findViewById(R.id.iv_logo_center);
        statusText = findViewById(R.id.tv_status);
        centerStatusText = findViewById(R.id.tv_status_center);
        loadingImage = findViewById(R.id.iv_chilun);
        centerLoadingImage = findViewById(R.id.iv_chilun_center);
        centerLoadingLayout = findViewById(R.id.ll_loading_center);
        expiredLayout = findViewById(R.id.ll_expired);
        expiredTipLayout = findViewById(R.id.ll_be_expired_tip);
        adImage = findViewById(R.id.iv_ad);
        skipText = findViewById(R.id.tv_skip);
        expiredTipText = findViewById(R.id.tv_be_expired_tip);
        // Skipping releases the launch wait at once, hides the ad and bottom bar, and restarts the
        // centered loading animation.
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adLoading = false;
                adImage.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                centerLoadingLayout.setVisibility(View.VISIBLE);
                skipText.setVisibility(View.GONE);
                stopAnimations();
                startLoadingAnimation();
            }
        });
        startLoadingAnimation();

        try {
            dkplatPackageInfo = getPackageManager().getPackageInfo("com.welrovex.dkplat", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dkplatPackageInfo == null) {
            backPressBlocked = false;
            showStatus("分身无法启动,请先安装 小X分身", true, true);
            return;
        }

        try {
            pluginPackageInfo = ChaosCore.getInstance().getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pluginPackageInfo == null) {
            backPressBlocked = false;
            showStatus("分身无法启动,请安装官方版的 " + PLUGIN_NAME, true, true);
            return;
        }

        applyPluginTheme(pluginPackageInfo);

        // The expired-layout button opens dkplat with the "charge" extra.
        findViewById(R.id.tv_btn_exipre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDkplatApp(1);
            }
        });

        checkPassword = getIntent().getBooleanExtra("checkPwd", true);
        startMode = getIntent().getIntExtra("startMode", 0);
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimations();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (backKeyBlocked) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both request codes re-enter checkPermissions, whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            checkPermissions();
        } else if (requestCode == 1) {
            checkPermissions();
        }
    }

    /**
     * After the user returns from an opened ad or the download prompt, clearing adLoading lets the
     * waiting launchPlugin continue.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadDialogShown) {
            adLoading = false;
        }
    }
}

package com.welrovex.chaosapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.welrovex.chaos.DaemonBinding;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.receiver.KillSelfReceiver;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaosapp.activity.SplashActivity;
import com.welrovex.chaosapp.activity.WebViewActivity;
import com.welrovex.chaosapp.application.BLYApplication;
import com.welrovex.chaosapp.log.ChaosLogService;
import com.welrovex.dkplat.DeviceReporter;
import com.welrovex.dkplat.PackageReceiver;
import com.welrovex.dkplat.PluginCleanActivity;
import com.welrovex.dkplat.PluginFirstRunActivity;
import com.welrovex.dkplat.PrefsStore;
import com.welrovex.dkplat.TipFixPluginActivity;
import com.welrovex.dkplat.TipInstallPluginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ManagerApp;
import stubs.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's screens through its own manifest, with the manager app and report server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * The plugin package installed in setUp. installApp can also install a second host that names
     * it.
     */
    static final String PLUGIN = "com.sample.echoplugin";
    Application app;
    ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BLYApplication.isLockFirstRun = true;
        server = new ReportServer();
        // The server's url is stored under the reporter's key before any screen is built, so
        // reports reach this test's server.
        PrefsStore.putString(DeviceReporter.SERVER_KEY, server.url());
        ManagerApp.install(app);
        DaemonBinding.install(app);
        installApp(PLUGIN, null);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A package in the system package manager; a host app when it names a plugin. */
    void installApp(String pkg, String hostedPlugin) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = 1;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        if (hostedPlugin != null) {
            pi.applicationInfo.metaData = new Bundle();
            pi.applicationInfo.metaData.putString("PLUGIN_PACKAGE", hostedPlugin);
        }
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Pumps the main looper up to 500 times with a 10 ms sleep each, about 5 seconds, because
     * results may arrive from background threads. Fails with "timed out" if the condition is still
     * false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appStartsFromItsManifest() {
        // Robolectric built the application class that the manifest names.
        assertTrue(app instanceof BLYApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(shown(splash, R.id.ll_loading_center));
    }

    @Test
    public void unpaidDuplicateHostShowsExpired() throws Exception {
        // A second installed host naming the same plugin sends the splash to its expired panel
        // with the status text, and the screen stays open.
        installApp("com.welrovex.chaosapp2", PLUGIN);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shown(splash, R.id.ll_expired));
        assertEquals("VIP到期无法启动", text(splash, R.id.tv_status));
        assertFalse(splash.isFinishing());
    }

    /** A host not signed like the manager app is closed before the password screen, the member check and the plugin start. */
    @Test
    public void hostSignedUnlikeTheManagerStartsNothing() {
        // Gives the host a signature that the manager app does not have. After 3 seconds of looper
        // time nothing has been started and the splash is finishing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("30820123")};
        ManagerApp.setPassword("1234");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void passwordScreenRefusesWrongCodeAndPassesRightOne() throws Exception {
        ManagerApp.setPassword("1234");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a password set, the first start from the splash is the password screen.
        Intent lock = shadowOf(splash).getNextStartedActivity();
        assertEquals(PluginFirstRunActivity.class.getName(), lock.getComponent().getClassName());

        PluginFirstRunActivity screen = Robolectric.buildActivity(PluginFirstRunActivity.class, lock).setup().get();
        // Digits 1, 2, 3, 5 against password 1234 start nothing and the screen stays open. Digits
        // 1, 2, 3, 4 start the splash again with checkPwd false; the read defaults to true, so a
        // missing extra fails the test.
        for (int id : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_5}) {
            screen.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        for (int id : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4}) {
            screen.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("checkPwd", true));
    }

    @Test
    public void adFromReportServerIsShownAndItsImpressionReported() throws Exception {
        // The first-run time is set 4 days back (345600000 ms), and with that the splash shows the
        // server's ad and its bottom bar.
        PrefsStore.putLong("AD_FIRST_RUN_TIME", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shown(splash, R.id.iv_ad) && shown(splash, R.id.ll_bottom));
        // The impression hit carries type 0, the host package and the plugin package.
        waitFor(() -> server.hits().contains("/impress?type=0&pkg=" + app.getPackageName() + "&plugin=" + PLUGIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the ad's time is up: the start goes on
    }

    @Test
    public void packageReceiverReportsMonitoredInstall() throws Exception {
        // A monitored app with one link. Its install is reported to the link, and the monitor is
        // cleared.
        BLYApplication.getApp().setMonitorApp("com.ad.game");
        BLYApplication.getApp().setMonitorLinks(new JSONArray().put(server.url() + "installed"));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ad.game"));
        new PackageReceiver().onReceive(app, added);
        waitFor(() -> server.hits().contains("/installed"));
        assertNull(BLYApplication.getApp().getMonitorApp());

        // a new version of the plugin ends every process of the app, so that it is loaded fresh
        new PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + PLUGIN)));
        // The last broadcast sent is the kill action, limited to the app's own package.
        Intent kill = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(KillSelfReceiver.ACTION, kill.getAction());
        assertEquals(app.getPackageName(), kill.getPackage());
    }

    @Test
    public void cleanScreenEmptiesTheCachesAndShowsTheFreedSize() throws Exception {
        // 2048 bytes of junk in the plugin's virtual cache under the host's data dir. The screen
        // reports it as 2.0KB (2048 / 1024) and deletes the file.
        File junk = new File(ChaosCore.getInstance().getContext().getApplicationInfo().dataDir, "virtual/data/user/0/" + PLUGIN + "/cache/junk");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[2048]);
        PluginCleanActivity screen = Robolectric.buildActivity(PluginCleanActivity.class).setup().get();
        // Three seconds of looper time run first, then waitFor waits for the result panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shown(screen, R.id.ll_clean_result));
        assertEquals("共清理2.0KB垃圾", text(screen, R.id.tv_clean_result));
        assertFalse(junk.exists());
    }

    /** The tip screens and the ad page open with their layouts. */
    @Test
    public void tipScreensAndAdPageOpen() {
        PluginInfo info = new PluginInfo();
        info.packageName = PLUGIN;
        // Both tip screens read the same pluginInfo extra, in which only the package name is set.
        Intent tip = new Intent().putExtra("pluginInfo", info);
        TipFixPluginActivity fix = Robolectric.buildActivity(TipFixPluginActivity.class, tip).setup().get();
        assertFalse(fix.isFinishing());
        assertTrue(fix.findViewById(R.id.btn_cancel).isShown());
        TipInstallPluginActivity install = Robolectric.buildActivity(TipInstallPluginActivity.class, tip).setup().get();
        assertFalse(install.isFinishing());
        Intent page = new Intent().putExtra("title", "Ad").putExtra("url", server.url() + "page");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Ad", text(web, R.id.tv_title));
    }

    /** The ad page allows no insecure content inside a secure page. */
    @Test
    public void adPageAllowsNoMixedContent() {
        Intent page = new Intent().putExtra("title", "Ad").putExtra("url", server.url() + "page");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
    }

    /** A plugin that asks for location: when the user denies it, the start goes on (here to the expired screen). */
    @Test
    public void deniedLocationLetsTheStartGoOn() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PLUGIN).requestedPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
        installApp("com.welrovex.chaosapp2", PLUGIN);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash asks for the location permission that the plugin requests. Answering denied
        // must still let the start go on to the expired panel, which the second host causes.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        waitFor(() -> shown(splash, R.id.ll_expired));
    }

    /** A download ad whose monitor lists no click addresses asks to download when tapped. */
    @Test
    public void downloadAdWithoutClickUrlsAsksToDownload() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // An answer with one ad of action_type 3, an apk landing page and empty impress_urls. It
        // is fed straight to the splash's response handler, which is reached by reflection with
        // setAccessible.
        JSONObject ad = new JSONObject().put("img", new JSONObject().put("url", server.url() + "img/ad.png"))
                .put("monitor", new JSONObject().put("impress_urls", new JSONArray()))
                .put("action_type", 3).put("landing", server.url() + "app.apk");
        JSONObject answer = new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("rc", 70200).put("ads", new JSONArray().put(ad)));
        Constructor<?> handler = Class.forName("com.welrovex.chaosapp.activity.AdResponseHandler").getDeclaredConstructor(SplashActivity.class);
        handler.setAccessible(true);
        ((DeviceReporter.ResultCallback) handler.newInstance(splash)).onSuccess(answer);
        splash.findViewById(R.id.iv_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the ad shows a confirm dialog and does not start the download.
        assertEquals("确认下载吗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The log service starts and stops where the platform checks how runtime receivers are exported. */
    @Test
    public void logServiceRegistersItsStopReceiverOnSdk35() {
        // The property makes Robolectric check receiver export flags when a receiver is
        // registered. It is cleared in finally, so later tests run without the check.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            Robolectric.buildService(ChaosLogService.class).create().destroy();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }
}

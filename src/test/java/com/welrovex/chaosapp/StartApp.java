package com.welrovex.chaosapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sample.echoplugin.EchoActions;
import com.sample.echoplugin.EchoActivity;
import com.welrovex.chaos.DaemonBinding;
import com.welrovex.chaos.HookFrameworkTest;
import com.welrovex.chaos.PluginInstall;
import com.welrovex.chaos.SystemLaunch;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaosapp.activity.SplashActivity;
import com.welrovex.dkplat.DeviceReporter;
import com.welrovex.dkplat.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.ManagerApp;
import stubs.ReportServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the app's host is Robolectric. Starts the report server and
 * manager app stand-ins, installs the stand-in plugin, launches SplashActivity through
 * BLYApplication under the app's own manifest and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HookFrameworkTest.SlotProcess.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer();
        try {
            PrefsStore.putString(DeviceReporter.SERVER_KEY, server.url());
            ManagerApp.install(app);
            DaemonBinding.install(app);
            PluginInstall.install(app);
            // the permissions the user grants when the start screen asks
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            List<String> texts = new ArrayList<>();
            collect(splash.getWindow().getDecorView(), texts);
            System.out.println("application: " + app.getClass().getName());
            System.out.println("screen " + splash.getClass().getSimpleName() + ": " + texts);
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("started: " + started);
            assertFalse(texts.isEmpty());
            // the system launches the stub in the plugin's slot :p0, a new process: none of the packages the start
            // screen's process loaded (the plugin's, for its theme) is loaded there
            ReflectionHelpers.<Map<String, ?>>getField(RuntimeEnvironment.getActivityThread(), "mPackages").keySet().retainAll(
                    Collections.singleton(app.getPackageName()));
            Activity plugin = SystemLaunch.deliver(app, started);
            texts.clear();
            collect(plugin.getWindow().getDecorView(), texts);
            System.out.println("plugin " + plugin.getClass().getName() + ": " + texts + " (files in " + plugin.getFilesDir() + ")");
            // the plugin starts its activity with text, which it echoes
            ActivityManagerProxy.getInstance().startActivityByIntent(EchoActions.echoIntent(plugin, "hello"));
            EchoActivity echo = (EchoActivity) SystemLaunch.deliver(app, shadowOf(app).getNextStartedActivity());
            System.out.println("plugin sent \"hello\": " + echo.shown());
        } finally {
            server.stop();
        }
    }

    static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

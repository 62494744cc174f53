package com.welrovex.chaos;

// DRAFT (not verified: the engine classes it uses do not compile yet). Path 1 only.
import android.app.ActivityThread;
import android.content.Intent;

import com.sample.echoplugin.Echo;
import com.welrovex.chaos.helper.compat.PackageParserCompat;
import com.welrovex.chaosapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginPathsTest.SlotProcess.class)
public class PluginPathsTest {
    /** The start's process name: the one JVM plays plugin slot :p0 (ChaosRuntime picks Plugin by name). */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class SlotProcess extends ShadowActivityThread {
        public static String name = "com.welrovex.chaosapp:p0";

        @Implementation
        protected String getProcessName() {
            return name;
        }
    }

    @Test
    public void path1_launch() throws Throwable {
        PluginInstall.install(RuntimeEnvironment.getApplication());
        File apk = new File(PluginInstall.apkPath());
        Object pkg = PackageParserCompat.parsePackage(PackageParserCompat.newPackageParser(apk), apk, 0);
        assertEquals("com.sample.echoplugin", ((android.content.pm.PackageParser.Package) pkg).packageName);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // stub = StubActivity$C0 intent from VActivityManagerService; the system's launch of it must then be
        // delivered through ActivityThread.mH (EXECUTE_TRANSACTION) so that HCallbackStub/AppInstrumentation
        // create com.sample.echoplugin.EchoActivity -> assert Echo.LOG / EchoActivity.shown().
        assertNotNull(stub);
    }
}

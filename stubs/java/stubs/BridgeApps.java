/*
 * STAND-IN for outside programs that a bridge reaches: an app the plugin asks to sign in with
 * (its auth activity) and another clone app of this maker, installed with that app as its plugin
 * (its PLUGIN_PACKAGE and CORE_VERSION meta-data and its bridge activity). They are only packages
 * in Robolectric's package manager: what the chosen clone gets is the started intent. Test class
 * path only (stubs/ is a test source root).
 */
package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class BridgeApps {
    public static final String AUTH_PKG = "com.tencent.mm";
    public static final ComponentName AUTH = new ComponentName(AUTH_PKG, AUTH_PKG + ".plugin.base.stub.WXEntryActivity");
    public static final String CLONE_PKG = "dkplugin.auth.clone";
    public static final String CLONE_LABEL = "Auth clone";

    public static void install(Context app) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(packageInfo(AUTH_PKG, null));
        spm.addActivityIfNotPresent(AUTH);
        Bundle meta = new Bundle();
        meta.putString("PLUGIN_PACKAGE", AUTH_PKG);
        meta.putInt("CORE_VERSION", 270);
        PackageInfo clone = packageInfo(CLONE_PKG, meta);
        clone.applicationInfo.nonLocalizedLabel = CLONE_LABEL;
        spm.installPackage(clone);
        spm.addActivityIfNotPresent(new ComponentName(CLONE_PKG, "com.welrovex.chaos.plugin.stub.StubBridgeActivity"));
    }

    static PackageInfo packageInfo(String pkg, Bundle meta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = meta;
        return pi;
    }
}

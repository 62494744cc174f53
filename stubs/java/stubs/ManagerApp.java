/*
 * STAND-IN for an outside program: the manager app "com.welrovex.dkplat" (小X分身). The host
 * reaches it through content://com.welrovex.dkplat.PluginProvider (call "pwd" and
 * "getMemberInfo") and its "com.welrovex.dkplat.startup" activity. It answers with no password
 * and an unpaid member (not VIP, no pay, shows ads, already expired) unless a test's own call
 * sets otherwise. Test class path only (stubs/ is a test source root).
 */
package stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class ManagerApp extends ContentProvider {
    public static final String PKG = "com.welrovex.dkplat";
    public static final String AUTHORITY = "com.welrovex.dkplat.PluginProvider";
    public static final String STARTUP = "com.welrovex.dkplat.startup";

    private static String password;
    private static int vipType;
    private static int payMode;
    private static int showAd;
    private static long expiredTime;

    /** Back to the default answers: no password, unpaid member expired on 2020-01-01. */
    public static void reset() {
        password = null;
        setMember(0, 0, 1, 1577836800000L);
    }

    static {
        reset();
    }

    public static void setPassword(String pwd) {
        password = pwd;
    }

    public static void setMember(int vip, int pay, int ad, long expired) {
        vipType = vip;
        payMode = pay;
        showAd = ad;
        expiredTime = expired;
    }

    /**
     * Puts the manager app into Robolectric's package manager (signed with the same key as the
     * host, as the manager's clones are), with its startup activity and its provider.
     */
    public static void install(Context app) throws Exception {
        reset();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        Signature key = new Signature("30820122");
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.signatures = new Signature[]{key};
        spm.installPackage(pi);
        spm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        ComponentName startup = new ComponentName(PKG, Startup.class.getName());
        spm.addActivityIfNotPresent(startup);
        IntentFilter filter = new IntentFilter(STARTUP);
        filter.addDataType("text/plain");
        spm.addIntentFilterForActivity(startup, filter);
        Robolectric.setupContentProvider(ManagerApp.class, AUTHORITY);
    }

    /** The manager's startup screen: it signs the user in and answers OK. */
    public static class Startup extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("pwd".equals(method)) {
            out.putString("data", password);
        } else if ("getMemberInfo".equals(method)) {
            Parcel p = Parcel.obtain();
            p.writeInt(vipType);
            p.writeInt(payMode);
            p.writeInt(showAd);
            p.writeLong(expiredTime);
            out.putByteArray("data", p.marshall());
            p.recycle();
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

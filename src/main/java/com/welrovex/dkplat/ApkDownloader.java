package com.welrovex.dkplat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.welrovex.chaosapp.application.BLYApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an ad's APK into the cache and hands it to the installer through DKFileProvider. The
 * APK's package and the ad monitor's "install_urls" are kept in BLYApplication, so that
 * PackageReceiver reports them once that package is installed.
 */
public class ApkDownloader extends Thread {
    private final String url;
    private final JSONObject config;

    public ApkDownloader(String url, JSONObject config) {
        this.url = url;
        this.config = config;
    }

    @Override
    public void run() {
        Context context = BLYApplication.getApp();
        File apk = new File(context.getCacheDir(), "download.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info != null) {
                BLYApplication.getApp().setMonitorApp(info.packageName);
                BLYApplication.getApp().setMonitorLinks(JsonUtil.getJsonArray(config, "install_urls"));
            }
            Uri uri = DKFileProvider.getUriForFile(context, context.getPackageName() + ".dkfileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

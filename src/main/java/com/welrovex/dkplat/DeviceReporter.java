package com.welrovex.dkplat;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaosapp.application.BLYApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the report server. Its address is the setting {@link #SERVER_KEY} in
 * {@link PrefsStore} (e.g. "http://127.0.0.1:8080/"); without it a report ends in onError.
 * Calls run on their own thread; callbacks come on the main thread.
 */
public class DeviceReporter {
    public static final String SERVER_KEY = "REPORT_SERVER";

    public interface ResultCallback {
        void onSuccess(JSONObject object);

        void onError(Exception exception);
    }

    private static final DeviceReporter instance = new DeviceReporter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DeviceReporter getInstance() {
        return instance;
    }

    /** Posts this device and app to the server's "report" with the given type; its JSON answer goes to the callback (may be null). */
    public void report(final String type, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("type", type);
                    body.put("pkg", BLYApplication.getApp().getPackageName());
                    body.put("plugin", ChaosRuntime.PLUGIN_PACKAGE);
                    body.put("uuid", ChaosRuntime.IMEI);
                    body.put("sdk", Build.VERSION.SDK_INT);
                    final JSONObject result = new JSONObject(request(server() + "report", body.toString()));
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /** GETs a monitor address (impression, click, install) and ignores the answer. */
    public void requestAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(url, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String server() {
        String server = PrefsStore.getString2(SERVER_KEY);
        if (StringUtil.isEmpty(server)) {
            throw new IllegalStateException("report server not set");
        }
        return server.endsWith("/") ? server : server + "/";
    }

    private static String request(String url, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(jsonBody.getBytes("UTF-8"));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Handles a tap on a splash ad image. It first marks the ad as opened and cancels the pending
 * SHOW_AD_DELAY message, so adLoading stays set and the plugin launch waits until
 * SplashActivity.onResume clears it. A non-empty deeplink that an installed activity can handle is
 * opened directly. Otherwise the landing URL is loaded in WebViewActivity. In both branches each
 * click tracking URL is then requested asynchronously, and a JSONException stops the remaining
 * requests.
 */
package com.welrovex.chaosapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welrovex.dkplat.DeviceReporter;
import com.welrovex.dkplat.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

class AdClickListener implements View.OnClickListener {
    final AdResponseHandler handler;
    final String deeplink;
    final JSONArray clickUrls;
    final String landing;

    AdClickListener(AdResponseHandler handler, String deeplink, JSONArray clickUrls, String landing) {
        this.handler = handler;
        this.deeplink = deeplink;
        this.clickUrls = clickUrls;
        this.landing = landing;
    }

    @Override
    public void onClick(View v) {
        // Setting this flag makes onResume clear adLoading once the user comes back from the
        // opened page.
        handler.activity.downloadDialogShown = true;
        handler.activity.uiHandler.removeMessages(SplashActivity.SHOW_AD_DELAY);
        if (StringUtil.isNotEmpty(deeplink)) {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            // The intent is resolved first so that an intent no app handles is never started. When
            // it resolves to nothing, the code falls through to the web view.
            if (deeplinkIntent.resolveActivity(handler.activity.getPackageManager()) != null) {
                deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                handler.activity.startActivity(deeplinkIntent);
                try {
                    for (int i = 0; i < clickUrls.length(); i++) {
                        DeviceReporter.getInstance().requestAsync(clickUrls.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        Intent webViewIntent = new Intent(handler.activity, WebViewActivity.class);
        webViewIntent.putExtra("url", landing);
        handler.activity.startActivity(webViewIntent);
        try {
            for (int i = 0; i < clickUrls.length(); i++) {
                DeviceReporter.getInstance().requestAsync(clickUrls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Handles a tap on a download-type ad. It reports each click tracking URL, and skips the loop when
 * the array is null. It then posts ShowDownloadDialogRunnable to the UI thread, which asks the
 * activity to show its download confirmation with the landing URL and the monitor object. Unlike
 * AdClickListener, it leaves SHOW_AD_DELAY pending, so the ad timer still ends the launch wait.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

import com.welrovex.dkplat.DeviceReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdDownloadClickListener implements View.OnClickListener {
    final AdResponseHandler handler;
    final JSONArray clickUrls;
    final String landing;
    final JSONObject monitor;

    AdDownloadClickListener(AdResponseHandler handler, JSONArray clickUrls, String landing, JSONObject monitor) {
        this.handler = handler;
        this.clickUrls = clickUrls;
        this.landing = landing;
        this.monitor = monitor;
    }

    @Override
    public void onClick(View v) {
        try {
            for (int i = 0; clickUrls != null && i < clickUrls.length(); i++) {
                DeviceReporter.getInstance().requestAsync(clickUrls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.activity.runOnUiThread(new ShowDownloadDialogRunnable(this));
    }

}

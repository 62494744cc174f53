/*
 * Receives the splash ad response from DeviceReporter. It either gives up, by clearing adLoading
 * so the waiting plugin launch can go on, or shows the first ad. A usable response needs status 1,
 * a data object with rc 70200 and a non-empty ads array. The first ad must also have img and
 * monitor objects and a non-empty image URL. Showing the ad schedules the skip text after 100 ms
 * and SHOW_AD_DELAY after 2500 ms, reports impression URLs and attaches a click listener chosen by
 * action_type.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

import com.welrovex.dkplat.DeviceReporter;
import com.welrovex.dkplat.JsonUtil;
import com.welrovex.dkplat.StringUtil;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdResponseHandler implements DeviceReporter.ResultCallback {
    final SplashActivity activity;
    AdResponseHandler(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject object) {
        int status = JsonUtil.getInt(object, "status");
        if (1 != status) {
            activity.adLoading = false;
            return;
        }

        JSONObject dataObject = JsonUtil.getJsonObject(object, "data");
        if (dataObject == null) {
            activity.adLoading = false;
            return;
        }
        int rc = JsonUtil.getInt(dataObject, "rc");
        if (70200 != rc) {
            activity.adLoading = false;
            return;
        }
        JSONArray ads = JsonUtil.getJsonArray(dataObject, "ads");
        if (ads == null || ads.length() == 0) {
            activity.adLoading = false;
            return;
        }
        // This is posted before the img and monitor checks, so the bottom bar replaces the
        // centered loader even when this ad is rejected below.
        activity.uiHandler.post(new RevealBottomRunnable(this));
        try {
            JSONObject ad = ads.getJSONObject(0);
            JSONObject img = JsonUtil.getJsonObject(ad, "img");
            JSONObject monitor = JsonUtil.getJsonObject(ad, "monitor");
            if (img == null || monitor == null) {
                activity.adLoading = false;
                return;
            }
            // Hides the plugin-theme preview set up by applyPluginTheme while the ad image is
            // shown.
            activity.adPreviewLayout.setVisibility(View.GONE);

            String imgUrl = JsonUtil.getString(img, "url");

            if (StringUtil.isEmpty(imgUrl)) {
                activity.adLoading = false;
                return;
            }
            // When SHOW_AD_DELAY fires, the activity clears adLoading. The ad therefore stays up
            // about 2.5 seconds before the launch continues, unless it is skipped or clicked
            // first.
            activity.uiHandler.sendEmptyMessageDelayed(SplashActivity.SHOW_AD_DELAY, 2500L);
            activity.uiHandler.sendEmptyMessageDelayed(SplashActivity.SHOW_SKIP_TEXT, 100L);
            activity.adImage.setVisibility(View.VISIBLE);
            Glide.with(activity).load(imgUrl).into(activity.adImage);
            int actionType = JsonUtil.getInt(ad, "action_type");
            final JSONArray impressUrls = JsonUtil.getJsonArray(monitor, "impress_urls");
            // A null impress_urls array throws here and is caught, so the click listener below is
            // still attached.
            try {
                for (int i = 0; i < impressUrls.length(); i++) {
                    DeviceReporter.getInstance().requestAsync(impressUrls.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final JSONArray clickUrls = JsonUtil.getJsonArray(monitor, "click_urls");
            // Type 2 opens a link and needs a non-empty landing and at least one click URL. Type 3
            // starts a download and is attached unconditionally. Any other type leaves the image
            // without a listener.
            if (actionType == 2) {
                final String landing = JsonUtil.getString(ad, "landing");
                final String deeplink = JsonUtil.getString(ad, "deeplink");
                if (StringUtil.isNotEmpty(landing) && clickUrls != null && clickUrls.length() > 0) {
                    activity.adImage.setOnClickListener(new AdClickListener(this, deeplink, clickUrls, landing));
                }
            } else if (actionType == 3) {
                String landing = JsonUtil.getString(ad, "landing");
                activity.adImage.setOnClickListener(new AdDownloadClickListener(this, clickUrls, landing, monitor));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.adLoading = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception exception) {
        // A failed request releases the launch wait, as every rejection path above does.
        activity.adLoading = false;
    }
}

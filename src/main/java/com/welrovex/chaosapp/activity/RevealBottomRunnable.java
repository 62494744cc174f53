/*
 * Swaps the centered loading layout for the bottom bar once an ad response passes its first
 * checks. AdResponseHandler posts it to the UI handler.
 */
package com.welrovex.chaosapp.activity;

import android.view.View;

class RevealBottomRunnable implements Runnable {
    final AdResponseHandler handler;
    RevealBottomRunnable(AdResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.centerLoadingLayout.setVisibility(View.GONE);
        handler.activity.bottomLayout.setVisibility(View.VISIBLE);
    }
}

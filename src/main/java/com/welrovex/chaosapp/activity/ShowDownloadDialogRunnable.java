/*
 * Runs on the UI thread to show the activity's download confirmation with the owning listener's
 * landing URL and monitor data.
 */
package com.welrovex.chaosapp.activity;

class ShowDownloadDialogRunnable implements Runnable {
    final AdDownloadClickListener owner;

    ShowDownloadDialogRunnable(AdDownloadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handler.activity.showDownloadDialog(owner.landing, owner.monitor);
    }
}

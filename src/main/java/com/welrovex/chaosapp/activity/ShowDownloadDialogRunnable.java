package com.welrovex.chaosapp.activity;

class ShowDownloadDialogRunnable implements Runnable {
    final AdDownloadClickListener owner;

    ShowDownloadDialogRunnable(AdDownloadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AdDownloadClickListener listener = owner;
        listener.handler.activity.showDownloadDialog(listener.landing, listener.monitor);
    }
}

package com.welrovex.chaos.parcel;

import android.content.Intent;

import com.welrovex.chaos.constants.ChaosIntentKeys;

/**
 * A plugin broadcast as the plugin sent it, carried inside the host's stub broadcast: the
 * original intent and the package it was limited to.
 */
public class BroadcastIntentData {
    public Intent intent;
    public String targetPackage;

    public BroadcastIntentData(Intent intent, String targetPackage) {
        this.intent = intent;
        this.targetPackage = targetPackage;
    }

    /**
     * Null when the intent is no stub broadcast.
     */
    public static BroadcastIntentData fromIntent(Intent intent) {
        Intent origin = intent.getParcelableExtra(ChaosIntentKeys.EXTRA_BROADCAST_INTENT);
        if (origin == null) {
            return null;
        }
        return new BroadcastIntentData(origin, intent.getStringExtra(ChaosIntentKeys.EXTRA_BROADCAST_PACKAGE));
    }

    public void writeTo(Intent stub) {
        stub.putExtra(ChaosIntentKeys.EXTRA_BROADCAST_INTENT, intent);
        stub.putExtra(ChaosIntentKeys.EXTRA_BROADCAST_PACKAGE, targetPackage);
    }
}

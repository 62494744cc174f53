package com.welrovex.chaos.parcel;

import android.app.PendingIntent;
import android.os.IBinder;

/**
 * The sender token of a PendingIntent, the key under which the host keeps its IntentSenderData.
 */
public class PendingIntentData {

    public static IBinder toBinder(PendingIntent intent) {
        return intent == null ? null : intent.getTarget().asBinder();
    }
}

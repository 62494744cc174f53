/*
 * Packs the data of a plugin activity start into the extras of a stub activity intent and reads it
 * back. saveToIntent writes the four values. The Intent constructor reads them and treats any
 * failure, or missing activity info, as no stub start by leaving intent null, so callers test
 * intent for null to tell the two cases apart.
 */
package com.welrovex.chaos.parcel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.helper.compat.BundleBinders;

/**
 * What a stub activity intent carries: the plugin intent, the plugin activity, the caller
 * component and the result token.
 */
public class IntentInfoParcel {
    public Intent intent;
    public ActivityInfo info;
    public ComponentName caller;
    public IBinder resultTo;

    public IntentInfoParcel(Intent intent, ActivityInfo info, ComponentName caller, IBinder resultTo) {
        this.intent = intent;
        this.info = info;
        this.caller = caller;
        this.resultTo = resultTo;
    }

    /**
     * Reads the stub intent; intent stays null for an intent that no stub start made.
     */
    public IntentInfoParcel(Intent stubIntent) {
        // A null stub intent leaves every field null.
        if (stubIntent == null) {
            return;
        }
        try {
            intent = stubIntent.getParcelableExtra(ChaosIntentKeys.EXTRA_INTENT);
            info = stubIntent.getParcelableExtra(ChaosIntentKeys.EXTRA_ACTIVITY_INFO);
            caller = stubIntent.getParcelableExtra(ChaosIntentKeys.EXTRA_CALLER);
            // getExtras returns null for an intent without extras, so the binder is looked up only
            // when there are some.
            if (stubIntent.getExtras() != null) {
                resultTo = BundleBinders.getBinder(stubIntent.getExtras(), ChaosIntentKeys.EXTRA_RESULT_TO);
            }
        } catch (RuntimeException e) {
            intent = null;
        }
        // Without the activity info the plugin activity cannot be launched, so a partial set of
        // extras also counts as no stub start.
        if (info == null) {
            intent = null;
        }
    }

    public void saveToIntent(Intent stubIntent) {
        stubIntent.putExtra(ChaosIntentKeys.EXTRA_INTENT, intent);
        stubIntent.putExtra(ChaosIntentKeys.EXTRA_ACTIVITY_INFO, info);
        stubIntent.putExtra(ChaosIntentKeys.EXTRA_CALLER, caller);
        // The binder goes into a separate Bundle through BundleBinders and is merged into the
        // intent's extras with putExtras, next to the three parcelable extras.
        Bundle extras = new Bundle();
        BundleBinders.putBinder(extras, ChaosIntentKeys.EXTRA_RESULT_TO, resultTo);
        stubIntent.putExtras(extras);
    }
}

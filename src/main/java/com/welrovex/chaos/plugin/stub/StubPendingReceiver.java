/*
 * Broadcast counterpart of StubPendingActivity: it unwraps the plugin's Intent from the received
 * intent's selector, merges the sender's fill-in intent and flags the same way, and rebroadcasts
 * it through IntentUtils.toStubBroadcastIntent. Any failure is logged and the broadcast is
 * dropped.
 */
package com.welrovex.chaos.plugin.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.IntentSenderExtData;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;

public class StubPendingReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent ioIntent = intent.getSelector();
        if (ioIntent == null) return;

        try
        {
            // Parcelable extras can only be unmarshalled with a class loader that knows their
            // classes, so the framework's own loader is set before EXTRA_INTENT is read.
            ioIntent.setExtrasClassLoader(IntentSenderExtData.class.getClassLoader());
            final Intent finalIntent = ioIntent.getParcelableExtra(ChaosIntentKeys.EXTRA_INTENT);

            if (finalIntent == null) return;
        
            // The sender data sits on the outer intent, the target Intent on the selector.
            IntentSenderExtData ext = IntentSenderExtData.fromIntent(intent);
            if (null != ext){
                if (ext.sender != null) {    // 原始的pendingintent不为空
                    IntentSenderData data = ActivityManagerProxy.getInstance().getIntentSender2(ext.sender);
                    Intent additional = ext.fillIn;

                    if (additional != null) {
                        finalIntent.fillIn(additional, data.flags);
                    }

                    // Same mask rule as in StubPendingActivity: URI-grant bits are never changed,
                    // other masked bits take flagsValues, and unmasked bits keep finalIntent's
                    // value.
                    int avoidedFlags = ext.flagsMask;
                    avoidedFlags &= ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                    int changedFlags  = ext.flagsValues;

                    changedFlags &= avoidedFlags;
                    int newFlags = finalIntent.getFlags();
                    newFlags &= ~avoidedFlags;
                    newFlags |= changedFlags;
                    finalIntent.setFlags(newFlags);
                }
            }
            
            // The merged Intent is rebroadcast in its stub form rather than delivered directly.
            context.sendBroadcast(IntentUtils.toStubBroadcastIntent(finalIntent));
        }
        catch (Exception ex)
        {ex.printStackTrace();}
    }
}

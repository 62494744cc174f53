/*
 * Runs when a PendingIntent built around this stub is fired. The plugin's real Intent is stored as
 * an extra of the launch intent's selector, and the sender's data in IntentSenderExtData is merged
 * into it. If the merged Intent resolves to a plugin activity, it starts through
 * ActivityManagerProxy.startActivity2; otherwise it goes through the ordinary startActivity. The
 * stub finishes itself in finally whether it launched, returned early or failed.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.IntentSenderExtData;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;

/**
 * 把PendingIntent转发到插件Activity的stub界面
 */
public class StubPendingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            Intent rawIntent = getIntent();

            // 目标信息保存在selector中
            Intent intent = rawIntent.getSelector();

            // Early returns still reach finish in the finally block.
            if (intent == null) return;

            // 取出插件真正要启动的intent
            Intent finalIntent = intent.getParcelableExtra(ChaosIntentKeys.EXTRA_INTENT);

            if (finalIntent == null) return;

            IBinder resultTo = null;
            Bundle options = null;
            String resultWho = null;
            int requestCode = -1;

            // Read from the outer intent, not the selector; without it the defaults stand: no
            // result target and requestCode -1.
            IntentSenderExtData ext = IntentSenderExtData.fromIntent(rawIntent);
            if (null != ext){
                resultTo = ext.resultTo;

                options = ext.options;
                resultWho = ext.resultWho;
                requestCode = ext.requestCode;

                if (ext.sender != null) {        // 原始的pendingintent不为空
                    IntentSenderData data = ActivityManagerProxy.getInstance().getIntentSender2(ext.sender);
                    Intent additional = ext.fillIn;

                    if (additional != null) {
                        // data.flags come from the original sender and decide which fields of the
                        // fill-in intent may overwrite finalIntent.
                        finalIntent.fillIn(additional, data.flags);
                    }

                    // Only bits in flagsMask may change, and URI-grant bits are removed from the
                    // mask. Example: mask NEW_TASK|GRANT_READ, values GRANT_READ, intent flags
                    // NEW_TASK gives mask NEW_TASK, changes 0, result 0 flags.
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

            ActivityInfo info = ChaosCore.getInstance().resolveActivityInfo(finalIntent);
            // 插件的Activity由代理启动，启动失败时把结果回传给调用者
            if (info != null) {
                int result = ActivityManagerProxy.getInstance().startActivity2(finalIntent, info, resultTo, options, resultWho, requestCode);
                // A non-zero result is a failed start; an empty result is returned only when a
                // caller waits for one, with resultTo set and requestCode > 0.
                if (result != 0) {
                    if (resultTo != null && requestCode > 0) {
                        ActivityManagerProxy.getInstance().sendResultNoIntent(resultTo, resultWho, requestCode);
                    }
                }
            } else {
                // Not a plugin activity: when a request code was given, the result target passes
                // on to the started activity, because this stub finishes at once.
                if (requestCode != -1) {
                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                }

                startActivity(finalIntent, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}

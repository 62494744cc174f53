/*
 * Forwards an intent packed in an EXTRA_BRIDGE bundle to the activity that PackageManagerProxy
 * resolves for it, and can pass that activity's result back to its own caller. process() runs from
 * both onCreate and onNewIntent, so activityInfo and requestCode always describe the latest bridge
 * bundle, and onPause and onActivityResult read them afterwards. Before starting the target, the
 * sender packages are registered with ActivityManagerProxy against this activity's token.
 */
package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;

import java.util.List;

public class StubBridgeActivity extends Activity {
    public static String TAG = "Bridge-Stub";

    /**
     * Reset to null at the start of each bridged process() call, so a resolution from an earlier
     * intent cannot carry over into a later one.
     */
    ActivityInfo activityInfo = null;

    /**
     * -1 means no result is wanted; onPause uses this to close the bridge.
     */
    int requestCode;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        process();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required because process() reads getIntent(); without it a second call
        // would handle the first intent again.
        setIntent(intent);
        process();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a launch without a result is closed here; a bridge waiting for a result must stay
        // alive until onActivityResult.
        if(requestCode == -1){
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter requestCode shadows the field; the target's result code and data go
        // unchanged to whoever started the bridge.
        setResult(resultCode, data);
        finish();
    }

    void process(){
        Intent intent = getIntent();
        Bundle bridgeBundle = intent.getBundleExtra(ChaosIntentKeys.EXTRA_BRIDGE);
        if(bridgeBundle != null){
            activityInfo = null;
            Intent targetIntent = bridgeBundle.getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_INTENT);
            Bundle options = bridgeBundle.getParcelable(ChaosIntentKeys.EXTRA_BRIDGE_OPTIONS);
            requestCode = bridgeBundle.getInt(ChaosIntentKeys.EXTRA_BRIDGE_REQUEST_CODE, -1);
            String senderHostPkg = bridgeBundle.getString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_HOST_PKG);
            String senderPluginPkg = bridgeBundle.getString(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_PLUGIN_PKG);
            // Falls back to the first entry of queryIntentActivities2 when resolveIntent2 returns
            // null; a null or empty list leaves activityInfo null.
            ResolveInfo info = PackageManagerProxy.getInstance().resolveIntent2(targetIntent, null, 0);
            if(info != null){
                activityInfo = info.activityInfo;
            } else{
                List<ResolveInfo> infos = PackageManagerProxy.getInstance().queryIntentActivities2(targetIntent, null, 0);
                if(infos != null && infos.size() > 0){
                    activityInfo = infos.get(0).activityInfo;
                }

            }
            String hostName = (String) getApplicationInfo().loadLabel(ChaosCore.getInstance().getPackageManager());

            // Both failure checks show a toast with the host app label and close after 1000 ms
            // through the handler, leaving the toast time to appear.
            if(activityInfo == null){
                Toast.makeText(this, "请先登录" + hostName, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                return;
            }

            if(ChaosCore.getInstance().getPluginInfo2(activityInfo.packageName) == null){
                Toast.makeText(this, "请先登录" + hostName, Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                return;
            }

            // A missing key reads as 0, which shows the launch toast.
            int isReBridge = bridgeBundle.getInt(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_IS_RE_BRIDGE, 0);
            if(isReBridge==0){
                Toast.makeText(this, "正在启动 " + hostName, Toast.LENGTH_SHORT).show();
            }


            // The token is read through ref.android.app.Activity.mToken so the sender packages are
            // tied to this bridge activity.
            IBinder token = ref.android.app.Activity.mToken.get(this);
            targetIntent.putExtra(ChaosIntentKeys.EXTRA_BRIDGE_SENDER_START_ACTIVITY, 1);
            ActivityManagerProxy.getInstance().setBridgeSenderPackage2(token, activityInfo, senderHostPkg, senderPluginPkg);

            if(requestCode == -1){
                startActivity (targetIntent, options);
                finish();
            } else{
                startActivityForResult(targetIntent, requestCode, options);
                // Stays open to relay the result unless this is a re-bridge or the target is one
                // of two hard-coded packages, in which case it finishes at once and
                // onActivityResult is not reached on this instance.
                if(isReBridge==1){
                    finish();
                } else if("com.tencent.mm".equals(activityInfo.packageName)){
                    finish();
                } else if("com.ss.android.ugc.aweme".equals(activityInfo.packageName)){
                    finish();
                }
            }

        } else{
            // Without a bridge bundle there is nothing to forward.
            finish();
        }
    }
}

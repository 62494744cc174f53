/*
 * Shows a two-button screen for the plugin passed in the "pluginInfo" extra, saying that it needs
 * the support plugin of the other bitness. OK opens the manager app's launch activity; either
 * button closes this screen.
 */
package com.welrovex.dkplat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaosapp.R;

/**
 * Tells the user that a plugin of the other bitness needs the 32/64-bit support app, which is
 * installed from the manager app (小X分身). Same screen as TipFixPluginActivity.
 */
public class TipInstallPluginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_fix_plugin);

        // Without the extra there is nothing to describe, so the screen closes at once.
        PluginInfo pi = getIntent().getParcelableExtra("pluginInfo");
        if (pi == null) {
            finish();
            return;
        }
        // The package name stays as the label when the plugin-side lookup throws. In the texts
        // below, abiType 0 is shown as 64-bit and any other value as 32-bit.
        CharSequence label = pi.packageName;
        try {
            ApplicationInfo info = ChaosCore.getInstance().getPackageManager().getApplicationInfo(pi.packageName, 0);
            label = info.loadLabel(ChaosCore.getInstance().getPackageManager());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_title)).setText("请安装" + (pi.abiType == 0 ? "64" : "32") + "位支持插件");
        ((TextView) findViewById(R.id.tv_desc)).setText(label + "是" + (pi.abiType == 0 ? "64" : "32")
                + "位的，运行它需要先在小X分身中安装" + (pi.abiType == 0 ? "64" : "32") + "位支持插件。是否去安装？");

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getLaunchIntentForPackage gives null when the manager app has no launch
                    // activity. setFlags then throws, the catch absorbs it, and finish still runs.
                    // NEW_TASK lets the manager app start in its own task.
                    Intent it = getPackageManager().getLaunchIntentForPackage(ChaosRuntime.PARENT_PACKAGE);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}

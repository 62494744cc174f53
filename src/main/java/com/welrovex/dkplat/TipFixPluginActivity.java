/*
 * Shows a prompt when an app's ABI does not match the host core, and offers to open the parent app
 * to fix it. onCreate reads a PluginInfo extra and closes at once if it is missing or its package
 * is not installed. Otherwise it fills the title and text from the app label and abiType. Cancel
 * just closes; OK launches the parent package with the host package name and then closes.
 */
package com.welrovex.dkplat;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.parcel.PluginInfo;
import com.welrovex.chaosapp.R;

public class TipFixPluginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_fix_plugin);

        final PluginInfo pi = getIntent().getParcelableExtra("pluginInfo");
        if (pi == null) {
            finish();
            return;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = ChaosCore.getInstance().getContext().getPackageManager().getApplicationInfo(pi.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            finish();
            return;
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tv = findViewById(R.id.tv_desc);
        TextView tvTitle = findViewById(R.id.tv_title);
        CharSequence pluginLabel = applicationInfo.loadLabel(ChaosCore.getInstance().getPackageManager());
        // abiType 0 picks the text that calls the host core 32-bit and the app 64-bit; any other
        // value uses the reverse text.
        if (pi.abiType == 0) {
            tvTitle.setText("请修复分身");
            tv.setText("您的" + ChaosRuntime.APPLICATION_NAME + "内核是32位的，而" + pluginLabel + "是64位的，请去小X分身中修复分身为64位内核。是否去修复？");
        } else {
            tvTitle.setText("请修复分身");
            tv.setText("您的" + ChaosRuntime.APPLICATION_NAME + "内核是64位的，而" + pluginLabel + "是32位的，请去小X分身中修复分身为32位内核。是否去修复？");
        }

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PackageManager pm = TipFixPluginActivity.this.getPackageManager();
                    // getLaunchIntentForPackage returns null when the parent package has no
                    // launcher entry; the resulting exception is caught and the screen still
                    // closes.
                    Intent it = pm.getLaunchIntentForPackage(ChaosRuntime.PARENT_PACKAGE);
                    // fixpkg carries the host package name, and the new-task flag opens the parent
                    // app in its own task rather than this one.
                    it.putExtra("fixpkg", ChaosCore.getInstance().getHostPackageName());
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TipFixPluginActivity.this.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}

package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BundleBinders;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the activity that handles an intent: the plugin's own activities and the
 * device's. A plugin activity is started through the host with the caller's result target.
 */
public class ResolverActivity extends Activity {
    protected Bundle mOptions;
    protected String mResultWho;
    protected int mRequestCode;

    private final List<Intent> mChoices = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState, Intent target, CharSequence title, Intent[] initialIntents, List<ResolveInfo> rList, boolean alwaysUseOption) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        List<CharSequence> labels = new ArrayList<>();
        PackageManager pm = getPackageManager();
        if (initialIntents != null) {
            for (Intent intent : initialIntents) {
                mChoices.add(intent);
                labels.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : String.valueOf(intent.getAction()));
            }
        }
        List<ResolveInfo> infos = new ArrayList<>();
        if (rList != null) {
            infos.addAll(rList);
        }
        List<ResolveInfo> plugin = ChaosCore.getInstance().getPackageManager().queryIntentActivities(target, 0);
        if (plugin != null) {
            infos.addAll(plugin);
        }
        for (ResolveInfo info : infos) {
            mChoices.add(new Intent(target).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
            labels.add(info.loadLabel(pm));
        }
        if (mChoices.size() <= 1) {
            if (mChoices.size() == 1) {
                start(mChoices.get(0));
            }
            finish();
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            start(mChoices.get(position));
            finish();
        });
        setContentView(list);
    }

    private void start(Intent intent) {
        ActivityInfo info = ChaosCore.getInstance().resolveActivityInfo(intent);
        if (info != null) {
            IBinder resultTo = BundleBinders.getBinder(getIntent().getExtras(), ChooserActivity.EXTRA_RESULTTO);
            ActivityManagerProxy.getInstance().startActivity2(intent, info, resultTo, mOptions, mResultWho, mRequestCode);
        } else {
            startActivity(intent);
        }
    }
}

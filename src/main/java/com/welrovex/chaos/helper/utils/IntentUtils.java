package com.welrovex.chaos.helper.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.constants.IntentActionPrefixes;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.parcel.BroadcastIntentData;
import com.welrovex.chaos.plugin.stub.StubFileProvider;
import com.welrovex.chaos.plugin.stub.StubPendingActivity;
import com.welrovex.chaos.plugin.stub.StubPendingReceiver;
import com.welrovex.chaos.plugin.stub.StubPendingService;

/**
 * Turns plugin intents into the host's stub intents and back.
 */
public class IntentUtils {

    /**
     * Points the plugin intent at the plugin activity and returns that component.
     */
    public static ComponentName buildTargetIntent(Intent intent, ActivityInfo info) {
        ComponentName component = toComponentName(info);
        intent.setComponent(component);
        return component;
    }

    public static ComponentName toComponentName(ActivityInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    public static String getTaskAffinity(ActivityInfo info) {
        return info.taskAffinity != null ? info.taskAffinity : info.packageName;
    }

    /**
     * The action under which the host registers one plugin manifest receiver.
     */
    public static String getReceiverAction(ActivityInfo info) {
        return receiverAction(info.packageName, info.name);
    }

    private static String receiverAction(String packageName, String className) {
        return IntentActionPrefixes.addActionPrefix("receiver." + packageName + "/" + className);
    }

    /**
     * Intents for the host itself go to the system unchanged.
     */
    public static boolean shouldPassThrough(Intent intent) {
        ComponentName component = intent.getComponent();
        String pkg = component != null ? component.getPackageName() : intent.getPackage();
        return ChaosCore.getInstance().getHostPackageName().equals(pkg);
    }

    /**
     * A VIEW intent that names neither a component nor a package.
     */
    public static boolean isEmptyActionView(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getComponent() == null && intent.getPackage() == null;
    }

    /**
     * The chooser's target leaves this app, so its data Uri is redirected through StubFileProvider.
     */
    public static void prepareChooserIntent(Intent intent) {
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null && target.getData() != null) {
            target.setDataAndType(StubFileProvider.getFakeAuthor(target.getData()), target.getType());
            intent.putExtra(Intent.EXTRA_INTENT, target);
        }
    }

    /**
     * The intent that the system keeps for a plugin PendingIntent: it starts the pending stub of
     * the sender's type, and its selector holds the plugin intent. Null for other types.
     */
    public static Intent wrapIntentSenderIntent(int type, String packageName, Intent intent, int requestCode, Bundle options) {
        Class<?> stub;
        if (type == ActivityManager.INTENT_SENDER_ACTIVITY) {
            stub = StubPendingActivity.class;
        } else if (type == ActivityManager.INTENT_SENDER_SERVICE || type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE) {
            stub = StubPendingService.class;
        } else if (type == ActivityManager.INTENT_SENDER_BROADCAST) {
            stub = StubPendingReceiver.class;
        } else {
            return null;
        }
        Intent selector = new Intent();
        selector.putExtra(ChaosIntentKeys.EXTRA_INTENT, intent);
        Intent wrapper = new Intent();
        wrapper.setClassName(ChaosCore.getInstance().getHostPackageName(), stub.getName());
        // The system tells PendingIntents apart by their filter, so the plugin's filter is kept in
        // the data.
        wrapper.setData(Uri.parse("pending://" + packageName + "/" + Uri.encode(intent.cloneFilter().toUri(0))));
        wrapper.setFlags(intent.getFlags());
        wrapper.putExtra(ChaosIntentKeys.EXTRA_INTENT, intent);
        wrapper.setSelector(selector);
        return wrapper;
    }

    /**
     * The host broadcast that carries a plugin broadcast to the plugin receivers that the host
     * registered: an explicit one to the receiver's own action, an implicit one under the prefixed
     * action. System actions sent to nobody in particular go out unchanged.
     */
    public static Intent toStubBroadcastIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null && IntentActionPrefixes.isSystemAction(intent.getAction())) {
            return intent;
        }
        Intent stub = new Intent();
        if (component != null) {
            stub.setAction(receiverAction(component.getPackageName(), component.getClassName()));
        } else {
            stub.setAction(IntentActionPrefixes.addActionPrefix(intent.getAction()));
            stub.setDataAndType(intent.getData(), intent.getType());
            if (intent.getCategories() != null) {
                for (String category : intent.getCategories()) {
                    stub.addCategory(category);
                }
            }
        }
        stub.setPackage(ChaosCore.getInstance().getHostPackageName());
        stub.addFlags(intent.getFlags());
        new BroadcastIntentData(intent, intent.getPackage()).writeTo(stub);
        return stub;
    }
}

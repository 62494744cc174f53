package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.parcel.IntentSenderData;
import com.welrovex.chaos.parcel.IntentSenderExtData;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;
import com.welrovex.chaos.plugin.stub.service.CServiceManager;

public class StubPendingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent wrapper = intent.getSelector();

        if (wrapper == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        try {
            // 设置类加载器为IntentSenderExtData，否则找不到类而导致异常
            wrapper.setExtrasClassLoader(IntentSenderExtData.class.getClassLoader());

            Intent target = wrapper.getParcelableExtra(ChaosIntentKeys.EXTRA_INTENT);

            if (target == null) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            int userId = 0;

            IntentSenderExtData senderExt = IntentSenderExtData.fromIntent(intent);

            if (senderExt != null && senderExt.sender != null) {
                IntentSenderData sender = ActivityManagerProxy.getInstance()
                        .getIntentSender2(senderExt.sender);

                if (senderExt.fillIn != null) {
                    target.fillIn(senderExt.fillIn, sender.flags);
                }

                // URI权限授予相关的标志位，不允许被覆盖
                int avoidedFlags = senderExt.flagsMask & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                int newFlags = senderExt.flagsValues & avoidedFlags | (~avoidedFlags & target.getFlags());
                target.setFlags(newFlags);
            }

            ResolveInfo info = PackageManagerProxy.getInstance().resolveIntent2(target, null, userId);
            if (info != null && info.serviceInfo != null) {
                int pid = ActivityManagerProxy.getInstance().getProcessPid(
                        info.serviceInfo.packageName,
                        info.serviceInfo.processName,
                        true
                );
                Intent realIntent = StubIntents.createStubServiceIntent(pid, target, info.serviceInfo);
                ChaosCore.getInstance().getContext().startService(realIntent);
                ComponentName componentName = target.getComponent();
                if (componentName == null) {
                    componentName = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                }
                CServiceManager.get().getOrCreateCService(componentName, true);
            } else {
                // 这里可能是启动的系统的Service
                ChaosCore.getInstance().getContext().startService(target);
            }

            stopSelf();

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

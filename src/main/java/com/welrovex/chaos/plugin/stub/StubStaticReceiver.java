package com.welrovex.chaos.plugin.stub;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welrovex.chaos.constants.ChaosIntentKeys;
import com.welrovex.chaos.constants.IntentActionPrefixes;
import com.welrovex.chaos.helper.utils.IntentUtils;
import com.welrovex.chaos.parcel.BroadcastIntentData;
import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.PackageManagerProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 静态广播的管理类。
 */
public class StubStaticReceiver {
    private static final StubStaticReceiver sInst = new StubStaticReceiver();

    private final Map<IBinder, BroadcastRecord> mBroadcastRecords = new HashMap<IBinder, BroadcastRecord>();
    private StaticScheduler mScheduler;
    private TimeoutHandler mTimeoutHandler;

    public static StubStaticReceiver get() {
        return sInst;
    }

    /**
     * 处理静态广播接收。
     */
    private boolean handleStaticBroadcast(BroadcastIntentData broadcastIntentData, ActivityInfo info, BroadcastReceiver.PendingResult pendingResult) {

        try {
            // targetPackage为空或等于当前插件包名才继续
            if (broadcastIntentData.targetPackage != null && !broadcastIntentData.targetPackage.equals(info.packageName)) {
                return false;
            }

            ComponentName componentName = IntentUtils.toComponentName(info);

            BroadcastRecord br = new BroadcastRecord(info, pendingResult);
            IBinder token = ref.android.content.BroadcastReceiver.PendingResult.mToken.get(pendingResult);

            synchronized (mBroadcastRecords) {
                mBroadcastRecords.put(token, br);
            }

            Message timeout = new Message();
            timeout.obj = token;
            mTimeoutHandler.sendMessageDelayed(timeout, 9 * 1000);

            PluginImpl.get().scheduleReceiver(info.processName, componentName, broadcastIntentData.intent, pendingResult);
            return true;
        } catch (Exception e) {
            Log.e("StaticReceiver测试", "异常 handleStaticBroadcast exception ", e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 处理静态广播接收结束。
     *
     * @param token 广播接收的Token。
     */
    public boolean broadcastFinish(IBinder token) {
        BroadcastRecord br = null;
        synchronized (mBroadcastRecords) {
            br = mBroadcastRecords.remove(token);
        }
        if (br != null) {
            mTimeoutHandler.removeMessages(0, token);
            br.pendingResult.finish();
            return true;
        }
        return false;
    }

    /**
     * 注册一个插件的静态广播，并使用自定义的Scheduler处理。
     */
    public void registerStaticReceiver(String processName, Context context, ApplicationInfo appInfo) {

        HandlerThread thread = new HandlerThread("BroadcastThread");
        thread.start();
        mScheduler = new StaticScheduler(thread.getLooper());

        HandlerThread anrThread = new HandlerThread("BroadcastAnrThread");
        anrThread.start();
        mTimeoutHandler = new TimeoutHandler(anrThread.getLooper());

        // 把插件的静态广播一一注册。
        List<ReceiverInfo> receivers = PackageManagerProxy.getInstance().getReceiverInfos2(appInfo.packageName, processName);
        if (receivers != null) {

            for (ReceiverInfo receiver : receivers) {
                IntentFilter filter = new IntentFilter(IntentUtils.getReceiverAction(receiver.activityInfo));

                filter.addCategory(ChaosIntentKeys.EXTRA_STATIC_RECEIVER);

                context.registerReceiver(new StaticReceiver(receiver.activityInfo), filter, null, mScheduler);

                for (IntentFilter extra : receiver.filters) {
                    IntentActionPrefixes.addPrefixToFilterActions(extra);

                    extra.addCategory(ChaosIntentKeys.EXTRA_STATIC_RECEIVER);
                    context.registerReceiver(new StaticReceiver(receiver.activityInfo), extra, null, mScheduler);
                }

            }
        }
    }


    private static final class BroadcastRecord {
        BroadcastReceiver.PendingResult pendingResult;

        BroadcastRecord(ActivityInfo receiver, BroadcastReceiver.PendingResult result) {
            pendingResult = result;
        }
    }

    private class StaticReceiver extends BroadcastReceiver {
        private ActivityInfo info;

        public StaticReceiver(ActivityInfo info) {
            this.info = info;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // 忽略只发给动态注册接收者的广播以及初始粘性广播
            if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 || isInitialStickyBroadcast()) {
                return;
            }

            intent.setExtrasClassLoader(BroadcastIntentData.class.getClassLoader());

            BroadcastIntentData broadcastIntentData = null;

            try {
                broadcastIntentData = BroadcastIntentData.fromIntent(intent);
            } catch (Throwable e) {

            }

            if (broadcastIntentData == null) {
                intent.setPackage(null);
                broadcastIntentData = new BroadcastIntentData(intent, null);
            }

            PendingResult result = goAsync();

            if (!handleStaticBroadcast(broadcastIntentData, info, result)) {
                result.finish();
            }

        }
    }

    private static final class StaticScheduler extends Handler {

        StaticScheduler(Looper looper) {
            super(looper);
        }
    }

    private final class TimeoutHandler extends Handler {

        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            IBinder token = (IBinder) msg.obj;
            BroadcastRecord r;
            synchronized (mBroadcastRecords) {
                r = mBroadcastRecords.remove(token);
            }
            if (r != null) {
                try {
                    r.pendingResult.finish();
                } catch (Exception e) {
                }
            }
        }
    }
}

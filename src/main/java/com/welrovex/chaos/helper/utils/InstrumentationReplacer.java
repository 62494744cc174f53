/*
 * Installs an AppInstrumentation delegate as the process-wide Instrumentation, but only for one
 * specific plugin package whose existing Instrumentation is one specific class.
 */
package com.welrovex.chaos.helper.utils;

import android.app.Instrumentation;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.hook.delegate.AppInstrumentation;

import ref.android.app.ActivityThread;

/**
 * 全局代理Instrumentation类
 */
public class InstrumentationReplacer {

    /**
     * @param origInstrumention 原生Instrumentation
     * @param instrumentation   目标代理Instrumentation
     * @return 是否已替换
     */
    public static boolean replaceInstrumentation(Instrumentation origInstrumention, AppInstrumentation instrumentation) {
        boolean ret = false;
        //针对微聊客的特殊处理
        if ("com.anjuke.weiliaoke".equals(ChaosRuntime.PLUGIN_PACKAGE)
                &&"com.anjuke.weiliaoke.privacy.PrivacyInstrumentation".equals(origInstrumention.getClass().getCanonicalName())) {
            // The delegate keeps the replaced object before it is written into the
            // ActivityThread's mInstrumentation field; in every other case nothing changes and
            // false is returned.
            instrumentation.origInstrumention=origInstrumention;
            ActivityThread.mInstrumentation.set(ChaosRuntime.activityThread, instrumentation);
            ret = true;
        }
        return ret;
    }
}

package com.welrovex.chaos.helper.compat;

import android.content.Context;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.utils.ReflectUtils;

import ref.android.app.ContextImpl;

/**
 * A plugin component's context is made for the plugin package, but the system only answers this
 * app's package: the context's own package names are set to the host's.
 */
public class ActivityCompatFixer {

    public static void apply(Context context) {
        fixContext(ContextImpl.getImpl.invoke(context));
    }

    public static void fixContext(Context base) {
        if (base == null) {
            return;
        }
        String host = ChaosCore.getInstance().getHostPackageName();
        ReflectUtils.on(base).set("mBasePackageName", host).set("mOpPackageName", host);
    }
}

/*
 * Wraps a given window-session binder in a HookContainer and rewrites the layout params of its add
 * and relayout calls before they run. hook() installs nothing, because the caller supplies the
 * target and uses the container's proxy. registerHookMethods runs in the constructor, so each
 * instance registers its hooks once. isHookFailed only checks that a proxy exists.
 */
package com.welrovex.chaos.plugin.window.session;

import android.os.Build;
import android.os.IInterface;
import android.view.WindowManager;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.HookContainer;
import com.welrovex.chaos.plugin.hook.base.MethodHook;

import java.lang.reflect.Method;

/**
 * 拦截窗口会话的添加和布局，把窗口的packageName改成宿主包名；
 * Android O及以上把悬浮窗类型的窗口转换成TYPE_APPLICATION_OVERLAY
 */
public class WindowSessionHook extends BaseHook<HookContainer<IInterface>> {

    public WindowSessionHook(IInterface target) {
        super(new HookContainer<>(target, "window_session"));
        registerHookMethods();
    }

    @Override
    public boolean isHookFailed() {
        return getContainer().getProxy() == null;
    }

    @Override
    public void hook() {
        // do nothing
    }


    @Override
    public void registerHookMethods() {
        addHook(new WindowLayoutHook("add"));
        addHook(new WindowLayoutHook("addToDisplay"));
        addHook(new WindowLayoutHook("addToDisplayWithoutInputChannel"));
        addHook(new WindowLayoutHook("addToDisplayForTranslate"));
        addHook(new WindowLayoutHook("addWithoutInputChannel"));
        addHook(new WindowLayoutHook("relayout"));
        addHook(new WindowLayoutHook("relayoutForTranslate"));
        addHook(new WindowLayoutHook("addToDisplayAsUser"));
    }

    class WindowLayoutHook extends MethodHook {
        /**
         * Kept per hook instance, so it is reset at the start of every call; otherwise one overlay
         * window would mark the next call too.
         */
        private boolean overlayType = false;

        public WindowLayoutHook(String name) {
            super(name);
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            overlayType = false;
            try {
                // The first LayoutParams argument is found by type; -1 means there is none and
                // nothing is changed.
                int winLayoutParamsIndex = ArgUtils.indexOfType(args, WindowManager.LayoutParams.class);
                if (winLayoutParamsIndex != -1) {
                    WindowManager.LayoutParams winLayoutParams = (WindowManager.LayoutParams) args[winLayoutParamsIndex];
                    if (winLayoutParams != null) {
                        winLayoutParams.packageName = getHostPackageName();
                        // The cases fall through to one assignment, so every listed type sets the
                        // flag and other types leave it false. For example, TYPE_PHONE on O or
                        // later becomes TYPE_APPLICATION_OVERLAY, while on an older release only
                        // packageName changes.
                        switch (winLayoutParams.type) {
                            case WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY:
                            case WindowManager.LayoutParams.TYPE_SYSTEM_ALERT:
                            case WindowManager.LayoutParams.TYPE_PHONE:
                            case WindowManager.LayoutParams.TYPE_PRIORITY_PHONE:
                            case WindowManager.LayoutParams.TYPE_SYSTEM_ERROR:
                            case WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                                overlayType = true;
                        }
                        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.O
                                && overlayType) {
                            winLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed rewrite is printed, and the call still goes ahead.
                e.printStackTrace();
            }
            // Returns true in every case, including after an exception.
            return true;
        }
    }
}

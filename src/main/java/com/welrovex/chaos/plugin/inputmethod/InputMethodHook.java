/*
 * Routes the input-method manager's calls through a proxy of its service binder so that
 * start-input calls carry the host's package name in their EditorInfo. The constructor reads the
 * live binder from the manager's mService field and hands it to the base hook under
 * "input_method". hook() then writes the container's proxy back into mService and, where present,
 * into the global invoker's service cache. isHookFailed reports whether mService still holds that
 * proxy. Three method hooks share one rewriting body and differ only in the method name they
 * intercept.
 */
package com.welrovex.chaos.plugin.inputmethod;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.inputmethod.EditorInfo;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;

import ref.android.view.inputmethod.IInputMethodManagerGlobalInvoker;
import ref.com.android.internal.view.inputmethod.InputMethodManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InputMethodHook extends ServiceHook {

    public InputMethodHook() {
        super(InputMethodManager.mService.get(ChaosCore.getInstance().getContext().getSystemService(Context
                        .INPUT_METHOD_SERVICE)),"input_method");
    }

    @Override
    public void hook() {
        // The base setup runs first. For the one excluded plugin package only that setup happens,
        // and mService and the cache keep the real binder.
        super.hook();
        // 支付宝插件不替换mService
        if (!"com.eg.android.AlipayGphone".equals(ChaosRuntime.PLUGIN_PACKAGE)) {
            Object manager = getContext().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            InputMethodManager.mService.set(manager, getContainer().getProxy());
            bindName("input_method", getContainer());
            // From U the manager's calls go through the service the global invoker caches.
            if (IInputMethodManagerGlobalInvoker.sServiceCache != null) {
                IInputMethodManagerGlobalInvoker.sServiceCache.set(getContainer().getProxy());
            }

        }
    }

    @Override
    public boolean isHookFailed() {
        Object manager = getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // Identity comparison, so any object other than the proxy, including the real binder,
        // counts as failure.
        return InputMethodManager.mService.get(manager) != getContainer().getProxy();
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();

        addHook(new StartInputHook());
        addHook(new WindowGainedFocusHook());
        addHook(new StartInputOrFocusHook());
    }

    /**
     * Reuses the EditorInfo rewriting and only changes the intercepted method name.
     */
    static class StartInputHook extends StartInputOrFocusHook {
        @Override
        public String getMethodName() {
            return "startInput";
        }
    }

    static class WindowGainedFocusHook extends StartInputOrFocusHook {
        @Override
        public String getMethodName() {
            return "windowGainedFocus";
        }
    }

    static class StartInputOrFocusHook extends MethodHook {
        @Override
        public Object invokeOriginal(Object who, Method method, Object... objects) {
            try {
                // The EditorInfo is found by type, not position, so differing signatures are
                // handled; -1 means no such argument, and the call goes through unchanged.
                int editInfoArgIndex = ArgUtils.indexOfType(objects, EditorInfo.class);
                if (editInfoArgIndex != -1) {
                    EditorInfo editorInfo = (EditorInfo) objects[editInfoArgIndex];
                    if (editorInfo != null) {
                        editorInfo.packageName = ChaosCore.getInstance().getHostPackageName();
                    }
                }
                // The same args array, now with the host package name set on the EditorInfo, is
                // passed to the real method.
                return method.invoke(who, objects);
            } catch (Throwable thrown) {
                // Whatever was thrown, including the reflection wrapper from invoke, is rethrown
                // as is without being declared.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public String getMethodName() {
            return "startInputOrWindowGainedFocus";
        }

        // 原样抛出异常，不做包装
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at runtime, so a checked Throwable passes
            // without wrapping; the method never returns, and the RuntimeException return type
            // only lets callers write throw.
            throw (T) thrown;
        }
    }

}

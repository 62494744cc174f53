/*
 * Hooks the keystore service and, once the base hook is in place, adds a handler for "get" that
 * swallows any exception from the real call and returns null instead; the hook never reports
 * failure.
 */
package com.welrovex.chaos.plugin.keystore;

import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;

import ref.android.security.IKeystoreService;

public class KeystoreHook extends ServiceHook {

    public KeystoreHook() {
        super(IKeystoreService.Stub.asInterface, "android.security.keystore");
    }

    @Override
    public void hook() {
        super.hook();
        // Registered in hook() after super.hook() rather than in registerHookMethods, so it is
        // added only once the base hook has run.
        addNamedHook("get", new MethodHook() {
            @Override
            public Object invoke(Object proxy, Method method, Object... args) {
                try {
                    return super.invoke(proxy, method, args);
                } catch (Exception e) {
                }
                return null;
            }
        });
    }

    @Override
    public boolean isHookFailed() {
        return false;
    }
}

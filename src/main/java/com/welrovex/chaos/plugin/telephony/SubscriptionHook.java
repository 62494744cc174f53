/*
 * Routes calls on the "isub" subscription service through shared argument hooks. Calls for all
 * subscriptions use ArgSanitizeHook, while active-subscription lookups and the property query use
 * ArgFilterHook. What each hook does with the arguments is defined in those classes.
 */
package com.welrovex.chaos.plugin.telephony;

import com.welrovex.chaos.plugin.hook.base.ArgFilterHook;
import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;

import ref.com.android.internal.telephony.ISub;

/**
 * 拦截isub服务
 */

public class SubscriptionHook extends ServiceHook {
    public SubscriptionHook() {
        super(ISub.Stub.asInterface, "isub");
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();

        addNamedHook("getAllSubInfoList", new ArgSanitizeHook());
        addNamedHook("getAllSubInfoCount", new ArgSanitizeHook());

        addNamedHook("getActiveSubscriptionInfo", new ArgFilterHook());
        addNamedHook("getActiveSubscriptionInfoForIccId", new ArgFilterHook());
        addNamedHook("getActiveSubscriptionInfoForSimSlotIndex", new ArgFilterHook());
        // Only here is an Exception from the call printed and turned into null instead of reaching
        // the caller; Errors still propagate.
        addNamedHook("getActiveSubscriptionInfoList", new ArgFilterHook(){
            @Override
            public Object invokeOriginal(Object who, Method method, Object... args) {
                try {
                    return super.invokeOriginal(who, method, args);
                }catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
        addNamedHook("getActiveSubInfoCount", new ArgFilterHook());
        addNamedHook("getSubscriptionProperty", new ArgFilterHook());
    }
}

/*
 * Looks up a replacement for a service binder by the binder's interface descriptor. When a wrapper
 * is registered for that descriptor and it produces a binder, that binder is returned; otherwise
 * the result is null and callers keep the binder they had.
 */
package com.welrovex.chaos.plugin.hook.secondary;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class BinderWrapperRegistry {

    private static Map<String, BinderWrapper> handlers = new HashMap<>();

    /**
     * Null means "no replacement". It is returned for a null context or binder, for a descriptor
     * with no wrapper, for a null wrapper result, and for any throwable, including a
     * RemoteException from getInterfaceDescriptor.
     */
    public static IBinder wrapBinder(Context context, ComponentName name, IBinder binder) {
        try {
            if (context == null) return null;
            if (binder == null) return null;
            String descriptor = binder.getInterfaceDescriptor();
            if (handlers.containsKey(descriptor)) {
                BinderWrapper wrapper = handlers.get(descriptor);
                if (wrapper != null) {
                    IBinder result = wrapper.wrap(context, context.getClassLoader(), binder);
                    if (result != null) return result;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private interface BinderWrapper {
        IBinder wrap(Context context, ClassLoader classLoader, IBinder binder);
    }

}

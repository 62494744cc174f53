package com.welrovex.chaos.plugin.proxy.service.clipboard;

import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;

import ref.android.sec.clipboard.IClipboardService;

/**
 * Every call of the Samsung clipboard service that names the plugin package names the host
 * instead. The methods are read off the service interface where the device has it.
 */
public class SemHookInstaller {

    public static void installHooks(ServiceHook hook) {
        if (IClipboardService.TYPE == null) {
            return;
        }
        for (Method method : IClipboardService.TYPE.getDeclaredMethods()) {
            hook.addNamedHook(method.getName(), new ArgSanitizeHook(method.getName()));
        }
    }
}

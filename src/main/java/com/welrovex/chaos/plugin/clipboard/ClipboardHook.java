/*
 * Hooks the service registered as "semclipboard", wrapping it through
 * IClipboardService.Stub.asInterface, and on Oreo and later also writes the hooked proxy into the
 * clipboard manager so that manager calls reach the proxy. Extra method handlers come from
 * SemHookInstaller after the base registration, and the hook never reports failure.
 */
package com.welrovex.chaos.plugin.clipboard;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.plugin.hook.base.PluginHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.proxy.service.clipboard.SemHookInstaller;

import ref.android.content.ClipboardManager;
import ref.android.content.ClipboardManagerOreo;
import ref.android.sec.clipboard.IClipboardService;

public class ClipboardHook extends ServiceHook {

    public ClipboardHook() {
        super(IClipboardService.Stub.asInterface, "semclipboard");
    }

    @Override
    public void hook() {
        super.hook();
        // The manager's field is rewritten only from Oreo on; earlier releases keep just what
        // super.hook() installs.
        if (BuildCompat.isOreo()) {
            Object remote = getContainer().getProxy();
            if (remote != null) {
                Object clipboard = ChaosCore.getInstance().getContext().getSystemService("semclipboard");
                if (clipboard != null) {
                    // Point the system clipboard manager at the hooked service
                    if (ClipboardManagerOreo.mService != null) {
                        ClipboardManagerOreo.mService.set(clipboard, getContainer().getProxy());
                    } else if (ClipboardManager.sService != null) {
                        ClipboardManager.sService.set(getContainer().getProxy());
                    }
                }
            }
        }
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        SemHookInstaller.installHooks(this);
    }

    @Override
    public boolean isHookFailed() {
        // Always false, so checks on this hook never see it as failed.
        return false;
    }
}

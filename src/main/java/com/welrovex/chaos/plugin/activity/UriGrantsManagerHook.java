/*
 * Wraps the "uri_grants" service fetched from UriGrantsManager.getService at construction and
 * writes the proxy into IUriGrantsManagerSingleton. Three permission methods get ArgIndexHook
 * handlers, and takePersistableUriPermission is answered with null without reaching the service.
 */
package com.welrovex.chaos.plugin.activity;

import android.os.IInterface;

import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.HookContainer;

import ref.android.app.UriGrantsManager;
import ref.android.util.Singleton;

public class UriGrantsManagerHook extends BaseHook<HookContainer<IInterface>> {

    public UriGrantsManagerHook() {
        super(new HookContainer<>(UriGrantsManager.getService.invoke(), "uri_grants"));
    }

    @Override
    public void hook() {
        // hook() does not call super.hook(); the proxy is read straight from the container built
        // in the constructor.
        IInterface proxy = getContainer().getProxy();
        if (proxy != null && UriGrantsManager.IUriGrantsManagerSingleton != null) {
            final Object singleton = UriGrantsManager.IUriGrantsManagerSingleton.get();
            Singleton.mInstance.set(singleton, proxy);
        }
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addHook(new ArgIndexHook("getUriPermissions", 0));
        addHook(new ArgIndexHook("clearGrantedUriPermissions", 0));
        addHook(new ArgIndexHook("grantUriPermissionFromOwner", 2));
        addHook(new ConstantResultHook("takePersistableUriPermission", null));
    }

    @Override
    public boolean isHookFailed() {
        // Returns false unconditionally, so this hook is never reported as failed.
        return false;
    }
}

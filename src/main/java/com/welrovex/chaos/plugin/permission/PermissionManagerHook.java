/*
 * Proxies the "permissionmgr" service and installs the proxy in two places: the permission manager
 * field of the context's PackageManager, and ActivityThread's static permission manager. It then
 * turns off the PermissionManager cache. checkPermission, addPermission and
 * addOnPermissionsChangeListener are answered with constants without reaching the service.
 * checkDeviceIdentifierAccess, and on Android S and later shouldShowRequestPermissionRationale,
 * get ArgClearHook handlers.
 */
package com.welrovex.chaos.plugin.permission;

import android.content.pm.PackageManager;
import android.os.IInterface;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.plugin.hook.base.ArgClearHook;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import ref.RefFieldStatic;
import ref.android.app.ActivityThread;
import ref.android.app.ApplicationPackageManager;
import ref.android.permission.IPermissionManager;
import ref.android.permission.PermissionManager;

public class PermissionManagerHook extends ServiceHook {

    public PermissionManagerHook() {
        super(IPermissionManager.Stub.asInterface, "permissionmgr");
    }

    @Override
    public void hook() {
        super.hook();
        IInterface proxy = getContainer().getProxy();
        if (proxy != null) {
            // Each reflected field is written only when it was resolved, so a missing field is
            // skipped.
            if (ApplicationPackageManager.mPermissionManager != null) {
                ApplicationPackageManager.mPermissionManager.set(ChaosCore.getInstance().getContext().getPackageManager(),
                        proxy);
            }
            RefFieldStatic<IInterface> permissionManager = ActivityThread.sPermissionManager;
            if (permissionManager != null) {
                permissionManager.set(proxy);
            }
        }
        // The cache is disabled even when no proxy was created.
        PermissionManager.disablePermissionCache.invoke();
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addNamedHook("checkDeviceIdentifierAccess", new ArgClearHook());
        addNamedHook("addOnPermissionsChangeListener", new ConstantResultHook(null));
        addNamedHook("addPermission", new ConstantResultHook(true));
        // Every checkPermission call reports PERMISSION_GRANTED regardless of its arguments.
        addNamedHook("checkPermission", new ConstantResultHook(PackageManager.PERMISSION_GRANTED));
        if (BuildCompat.isS()) {
            addNamedHook("shouldShowRequestPermissionRationale", new ArgClearHook());
        }
    }
}

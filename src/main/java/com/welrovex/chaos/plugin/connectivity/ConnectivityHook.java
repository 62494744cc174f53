/*
 * Hooks the connectivity service by registering per-method handlers. Network-info queries pass
 * through unchanged, and the two "ForUid" variants first overwrite their uid argument with
 * getUserId(). Route, VPN-prepare and, on R and later, three network-request methods are wrapped
 * in argument filter or sanitize hooks. Tethering is reported as supported, and establishVpn has
 * its config's user field set to the stub VPN service's class name before the call goes on.
 */
package com.welrovex.chaos.plugin.connectivity;

import android.content.Context;

import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.plugin.hook.base.ArgFilterHook;
import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.ConstantResultHook;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;
import com.welrovex.chaos.plugin.stub.StubVpnService;

import java.lang.reflect.Method;

import ref.android.net.IConnectivityManager;

public class ConnectivityHook extends ServiceHook {
    public ConnectivityHook() {
        super(IConnectivityManager.Stub.asInterface, Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addNamedHook("getActiveNetworkInfo", new NetworkInfoHook());
        addNamedHook("getActiveNetworkInfoForUid", new NetworkInfoHook() {
            @Override
            public boolean beforeCall(Object who, Method method, Object... args) {
                try {
                    // The uid is the first argument here; a non-Integer value is left as is, and
                    // an empty args array throws, is caught and logged, and the call still
                    // proceeds.
                    if (args[0] instanceof Integer) {
                        args[0] = getUserId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.beforeCall(who, method, args);
            }
        });
        addNamedHook("getNetworkInfo", new NetworkInfoHook());
        addNamedHook("getNetworkInfoForUid", new NetworkInfoHook() {
            @Override
            public boolean beforeCall(Object who, Method method, Object... args) {
                try {
                    // For getNetworkInfoForUid the uid is the second argument, hence index 1
                    // rather than 0.
                    if (args[1] instanceof Integer) {
                        args[1] = getUserId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.beforeCall(who, method, args);
            }
        });
        addHook(new ArgFilterHook("requestRouteToHost"));
        addHook(new ArgFilterHook("requestRouteToHostAddress"));
        addHook(new ArgSanitizeHook("prepareVpn"));
        addNamedHook("establishVpn", new EstablishVpnHook());
        addHook(new ConstantResultHook("isTetheringSupported", Boolean.TRUE));
        if (BuildCompat.isR()) {
            // Built with the no-arg constructor, so the method name comes only from addNamedHook.
            addNamedHook("getNetworkCapabilities", new ArgFilterHook());
            addNamedHook("listenForNetwork", new ArgFilterHook());
            addNamedHook("requestNetwork", new ArgFilterHook());
        }
    }

    private class NetworkInfoHook extends MethodHook {

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object invokeResult) {
            super.afterInvoke(who, method, args, invokeResult);
            // The service's result is returned untouched; only the superclass's afterInvoke side
            // effects run.
            return invokeResult;
        }

        @Override
        public String getMethodName() {
            // Null because each instance is registered through addNamedHook with an explicit name.
            return null;
        }
    }

    private class EstablishVpnHook extends MethodHook {
        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            // Make the VPN config's owner the stub VPN service
            ReflectUtils.on(args[0])
                    .set("user", StubVpnService.class.getCanonicalName());
            // args[0] must be a non-null VPN config object, or ReflectUtils.on fails before the
            // call is made.
            return super.beforeCall(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "establishVpn";
        }
    }
}

/*
 * Stands in for a client's IServiceConnection. getDelegate hands out a single delegate per
 * underlying connection binder, and removeDelegate drops that mapping. When connected is called,
 * the delegate unwraps an IBindServiceProxy binder into the real component name and service
 * binder, and may swap that binder through BinderWrapperRegistry. It then forwards the call to the
 * original connection using the method shape that matches the platform level.
 */
package com.welrovex.chaos.plugin.hook.secondary;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.host.IBindServiceProxy;
import com.welrovex.chaos.plugin.PluginImpl;

import java.util.HashMap;

import ref.android.app.IServiceConnectionO;

public class ServiceConnectionDelegate extends IServiceConnection.Stub {

    /**
     * Keyed by the wrapped connection's asBinder(), so different IServiceConnection objects for
     * the same remote binder get the same delegate. Entries stay until removeDelegate is called.
     */
    private static final HashMap<IBinder, ServiceConnectionDelegate> DELEGATE_MAP = new HashMap<>();
    private IServiceConnection mConn;

    public static ServiceConnectionDelegate getDelegate(IServiceConnection conn) {
        ServiceConnectionDelegate delegate;
        // A delegate that is passed back in is returned as is, so a delegate never wraps another
        // delegate.
        if (conn instanceof ServiceConnectionDelegate) {
            delegate = (ServiceConnectionDelegate) conn;
        } else {
            IBinder binder = conn.asBinder();
            delegate = DELEGATE_MAP.get(binder);
            if (delegate == null) {
                delegate = new ServiceConnectionDelegate(conn);
                DELEGATE_MAP.put(binder, delegate);
            }
        }
        return delegate;
    }

    /**
     * Returns null when no delegate was registered for this connection's binder.
     */
    public static ServiceConnectionDelegate removeDelegate(IServiceConnection conn) {
        IBinder binder = conn.asBinder();
        return DELEGATE_MAP.remove(binder);
    }

    private ServiceConnectionDelegate(IServiceConnection iServiceConnection) {
        mConn = iServiceConnection;
    }

    public void connected(ComponentName name, IBinder binder) throws RemoteException {
        // The two-argument form forwards with dead set to false.
        connected(name, binder, false);
    }

    public void connected(ComponentName name, IBinder binder, boolean dead) throws RemoteException {

        // Generated asInterface returns null only for a null binder. Any other binder is treated
        // as an IBindServiceProxy and asked for the real component and interface.
        IBindServiceProxy binderDelegate = IBindServiceProxy.Stub.asInterface(binder);
        if (binderDelegate != null) {
            name = binderDelegate.getServiceComponent();
            binder = binderDelegate.getServiceInterface();
            IBinder newBinder = BinderWrapperRegistry.wrapBinder(PluginImpl.get().getPluginApplication(), name, binder);
            // A null result from the registry keeps the unwrapped service binder.
            if (newBinder != null) {
                binder = newBinder;
            }
        }
        // From O onward, connected takes a third dead argument and is invoked through the ref
        // accessor. Older levels get only name and binder, by reflective name lookup.
        if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.O) {
            IServiceConnectionO.connected.invoke(mConn, name, binder, dead);
        } else {
            ReflectUtils.on(mConn).callWithArgs("connected", name, binder);
        }
    }

}

/*
 * Wraps a client's IServiceConnection and rewrites each completed binding before passing it on.
 * When the reported component is in the host package, the binder is read as an IBindServiceProxy
 * to obtain the real component and service binder, while other components keep their own. The
 * binder then goes through CServiceManager.getBinderProxy with this wrapper as the connection.
 */
package com.welrovex.chaos.plugin.stub.service;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.IBindServiceProxy;

import java.lang.reflect.Method;

public class IServiceConnectionProxy extends IServiceConnection.Stub {
	public ComponentName componentName;
	String TAG = "ServiceConnProxy";
	public IServiceConnection mConn;

	public IServiceConnectionProxy(IServiceConnection conn) {
		this.mConn = conn;
	}

	/**
	 * True only when the original component is non-null, ChaosCore reports the checked package as
	 * installed, and the original component's package equals that package name; the first argument
	 * is never consulted.
	 */
	private boolean isChrome(ComponentName componentName, ComponentName oriComponentName) {
		boolean chromeInstalled = ChaosCore.getInstance().isPluginInstalled2("com.android.chrome");
		if (oriComponentName == null || !chromeInstalled || !TextUtils.equals("com.android.chrome", oriComponentName.getPackageName())) {
			return false;
		}
		return true;
	}

	private boolean isSandboxedProcessService(ComponentName componentName) {
		// Matches by substring of ComponentName.toString(), so any component whose flattened form
		// contains the class name counts, whatever its package.
		if (!componentName.toString().contains("org.chromium.content.app.SandboxedProcessService")) {
			return false;
		}
		return true;
	}

	public void connected(ComponentName componentName, IBinder iBinder) throws RemoteException {
		if (iBinder != null && componentName != null) {
			if (ChaosCore.getInstance().getHostPackageName().equals(componentName.getPackageName())) {
				try {
					IBindServiceProxy serviceProxy = IBindServiceProxy.Stub.asInterface(iBinder);
					componentName = serviceProxy.getServiceComponent();
					iBinder = serviceProxy.getServiceInterface();
					if (componentName != null && iBinder != null) {
						iBinder = CServiceManager.get().getBinderProxy(this, componentName, iBinder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				iBinder = CServiceManager.get().getBinderProxy(this, componentName, iBinder);
			}
		}
		this.mConn.connected(componentName, iBinder, false);
	}

	public ComponentName getOriComponentName() {
		return this.componentName;
	}

	public void setOriComponentName(ComponentName componentName) {
		this.componentName = componentName;
	}

	public void connected(ComponentName componentName, IBinder iBinder, boolean dead) {
		if (iBinder != null && componentName != null && (!isSandboxedProcessService(componentName) || isChrome(componentName, getOriComponentName()))) {
			if (ChaosCore.getInstance().getHostPackageName().equals(componentName.getPackageName())) {
				IBindServiceProxy serviceProxy = IBindServiceProxy.Stub.asInterface(iBinder);
				try {
					componentName = serviceProxy.getServiceComponent();
					iBinder = serviceProxy.getServiceInterface();
					if (componentName != null && iBinder != null) {
						iBinder = CServiceManager.get().getBinderProxy(this, componentName, iBinder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				iBinder = CServiceManager.get().getBinderProxy(this, componentName, iBinder);
			}
		}
		try {
			// Looked up on the wrapped object's runtime class with getDeclaredMethod, so it is
			// found only if that exact class declares the three-argument method; any lookup or
			// invocation failure is swallowed and the wrapped connection is not notified.
			Method declaredMethod = this.mConn.getClass().getDeclaredMethod("connected", ComponentName.class, IBinder.class, Boolean.TYPE);
			if (declaredMethod != null) {
				declaredMethod.invoke(this.mConn, componentName, iBinder, dead);
			}
		} catch (Exception e) {
		}
	}
}

/*
 * Hosts plugin services inside a stub process. It loads and attaches each Service instance, keeps
 * one CService record per component in mServices, and tracks every client connection. Connection
 * changes, stop requests and foreground changes are posted to MainHandler on the main looper, so
 * they run one at a time in posting order. After each change the manager checks whether a service
 * is no longer started or bound. If so, it destroys the service and drops its records, and it
 * stops the host service once none remain. Registered factories can wrap binders that are handed
 * back to clients.
 */
package com.welrovex.chaos.plugin.stub.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.welrovex.chaos.helper.compat.ActivityCompatFixer;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.plugin.IPlugin;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.account.NotificationManagerProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ref.android.app.ActivityManagerNative;
import ref.android.app.ActivityThread;
import ref.android.app.ContextImpl;
import ref.android.app.LoadedApk;

public class CServiceManager {
    public static CServiceManager inst;
    /**
     * Creates the instance on the first call while holding the class lock; every later call
     * returns that same object.
     */
    public static CServiceManager get() {
        synchronized (CServiceManager.class) {
            if (inst == null) {
                inst = new CServiceManager();
            }
        }
        return inst;
    }

    public interface BinderProxyFactory {
        IBinder createProxy(Context context, ClassLoader loader, IBinder binder);
    }

    /**
     * Key for a registered proxy factory. A null componentName acts as a wildcard that matches any
     * component with the same interface descriptor.
     */
    private static class CBinder {
        public String descriptor;
        public ComponentName componentName;

        public boolean equals(ComponentName componentName, String descriptor) {
            if (!TextUtils.equals(descriptor, this.descriptor)) return false;
            if (this.componentName == null)
                return true;
            else
                return this.componentName.equals(componentName);
        }
    }

    private static class AddServiceConnectionMsg {
        public ComponentName componentName;
        public IPlugin client;
        public IBinder token;

        public AddServiceConnectionMsg(ComponentName componentName, IPlugin client, IBinder token) {
            this.componentName = componentName;
            this.client = client;
            this.token = token;
        }
    }

    private static class UnbindServiceData {
        public IPlugin client;
        public IBinder connection;

        public UnbindServiceData(IPlugin client, IBinder connection) {
            this.client = client;
            this.connection = connection;
        }
    }

    /**
     * Used in two ways. stopService fills componentName, stopRequested and startId. Internal
     * checks pass a known cService with stopRequested false, so started is left unchanged.
     */
    private static class ServiceData {

        public ComponentName componentName;
        public boolean stopRequested;
        public int startId;
        public CService cService;
        public ServiceData(ComponentName componentName, boolean stopRequested, int startId) {
            this.componentName = componentName;
            this.stopRequested = stopRequested;
            this.startId = startId;
        }
        public ServiceData(CService cService, ComponentName componentName) {
            this.cService = cService;
            this.componentName = componentName;
        }
    }

    /**
     * Searched linearly through the two-argument CBinder.equals, so the map works only as a list
     * of pairs.
     */
    private Map<CBinder, BinderProxyFactory> mProxyFactories = new HashMap<CBinder, BinderProxyFactory>();
    /**
     * Keeps one proxy per original connection, so repeated binds reuse it and
     * removeConnectionProxy can return it on unbind.
     */
    private HashMap<IServiceConnection, IServiceConnectionProxy> mConnectProxies = new HashMap<>();
    private Map<ComponentName, CService> mServices = new HashMap<>();
    private Map<ComponentName, ActivityManager.RunningServiceInfo> mRunningServiceInfos = new HashMap<>();
    /**
     * True while at least one component is foreground; only updated when mSelfService is set.
     */
    boolean mIsForground;
    /**
     * different componentName have diffrent flag
     */
    private Map<ComponentName, Integer> mBindFlags = new HashMap<>();
    // client binder -> (component -> connection tokens)
    private Map<IBinder, Map<ComponentName, Set<IBinder>>> mServiceConnections = new HashMap<>();

    /**
     * Bound to the main looper, so every handle* method reached through messages runs on the main
     * thread.
     */
    public MainHandler mHandler = new MainHandler(Looper.getMainLooper());

    private Set<ComponentName> mForegroundClassNames = new HashSet<>();
    private Service mSelfService;
    private RemoteDiedCallback mRemoteDiedCallback = new RemoteDiedCallback();
    public CServiceManager() {
    }

    /**
     * Adds up connection tokens for one component across all clients; with tokens {t1} from one
     * client and {t2,t3} from another the result is 3.
     */
    private int getConnectionCount(ComponentName componentName) {
        int size = 0;
        for (Map<ComponentName, Set<IBinder>> connSet : mServiceConnections.values()) {
            Set<IBinder> conns = connSet.get(componentName);
            if (conns != null)
                size += conns.size();
        }
        return size;
    }

    /**
     * Reads the ServiceDispatcher behind the proxied connection through reflection to get the
     * binding Context and the ServiceConnection. The connection's class loader is returned so a
     * factory builds its proxy in the caller's loader. When the dispatcher has been collected or
     * either field is null, it falls back to the initial Application and its loader.
     */
    private Pair<Context, ClassLoader> getContextAndClassLoader(IServiceConnectionProxy proxy) {
        Context context = null;
        ClassLoader classLoader = null;
        WeakReference reference = LoadedApk.ServiceDispatcher.InnerConnection.mDispatcher.get(proxy.mConn);
        if (reference != null) {
            Object serviceDispatcher = reference.get();
            if (serviceDispatcher != null) {
                context = LoadedApk.ServiceDispatcher.mContext.get(serviceDispatcher);
                ServiceConnection connection = LoadedApk.ServiceDispatcher.mConnection.get(serviceDispatcher);
                if (context != null && connection != null) {
                    classLoader = connection.getClass().getClassLoader();
                    return new Pair<Context, ClassLoader>(context, classLoader);
                }
            }
        }
        // return application classloader
        Application application = ActivityThread.mInitialApplication.get(ChaosRuntime.activityThread);
        return new Pair<Context, ClassLoader>(application, application.getClassLoader());
    }

    /**
     * When going foreground, the notification's effects are stripped before it is queued under the
     * plugin's package. When leaving foreground, the foreground notification is stopped according
     * to removeNotificationMode.
     */
    private void setServiceForground(ComponentName component, CService cservice, boolean fore, int notificationId, Notification notification, boolean removeNotificationMode) {
        cservice.updateLastActivityTime();
        cservice.foreground = fore;
        if (fore) {
            NotificationManagerProxy.getInstance().stripNotificationEffects(notification);
            NotificationManagerProxy.getInstance().enqueueNotification(component.getPackageName(), notificationId, null, notification, component, PluginImpl.get().asBinder());
            NotificationManagerProxy.getInstance().enqueueNotification(component.getPackageName(), notificationId, null, notification, component, PluginImpl.get().asBinder());
        } else {
            NotificationManagerProxy.getInstance().stopServiceForegroundNotification(component, removeNotificationMode);
        }

        if (cservice.foreground) {
            mForegroundClassNames.add(component);
        } else {
            mForegroundClassNames.remove(component);
        }
        // Reports only transitions of the whole set. For example, with two foreground components,
        // dropping one leaves size 1 and makes no call; dropping the second removes the plugin pid
        // as a foreground client.
        if (mSelfService != null) {
            boolean isForeground = mForegroundClassNames.size() > 0;
            if (mIsForground != isForeground) {
                mIsForground = isForeground;
                if (mIsForground) {
                    ActivityManagerProxy.getInstance().addForegroundServiceClient2(PluginImpl.get().getCPid());
                } else {
                    ActivityManagerProxy.getInstance().removeForegroundServiceClient2(PluginImpl.get().getCPid());
                }
            }
        }

        // Keeps the shared RunningServiceInfo in step so getRunningServiceInfo reports current
        // foreground and activity time.
        synchronized (mRunningServiceInfos) {
            ActivityManager.RunningServiceInfo rinfo = mRunningServiceInfos.get(component);
            if (rinfo != null) {
                rinfo.foreground = cservice.foreground;
                rinfo.lastActivityTime = cservice.lastActivityTime;
            }
        }
    }

    /**
     * Builds a per-component connection count over all clients. It then selects services that are
     * live, not started, with connCount 0 and no connections. The list is built before stopping
     * because handleStopService removes entries from mServices, which would break the iteration.
     */
    private void stopUnavalibleServices() {
        Map<ComponentName, Integer> avalibleServiceConnections = new HashMap<>();
        for (Map<ComponentName, Set<IBinder>> entity : mServiceConnections.values()) {
            for (Map.Entry<ComponentName, Set<IBinder>> entry : entity.entrySet()) {
                Integer count = avalibleServiceConnections.get(entry.getKey());
                if (count == null) {
                    count = 0;
                }
                avalibleServiceConnections.put(entry.getKey(), count + entry.getValue().size());
            }
        }
        List<ServiceData> serviceDatas = new ArrayList<>();
        for (Map.Entry<ComponentName, CService> entry : mServices.entrySet()) {
            ComponentName componentName = entry.getKey();
            Integer count = avalibleServiceConnections.get(componentName);
            if (count == null || count == 0) {
                CService cService = entry.getValue();
                if (cService.service != null && !cService.started && cService.connCount == 0) {
                    serviceDatas.add(new ServiceData(cService, componentName));
                }
            }
        }
        for (int i = 0; i < serviceDatas.size(); i++) {
            ServiceData serviceData = serviceDatas.get(i);
            handleStopService(serviceData);
        }
    }

    public void addBindFlags(ComponentName componentName, int flags) {
        synchronized (mBindFlags) {
            if (componentName != null) {
                mBindFlags.put(componentName, flags);
            }
        }
    }

    /**
     * Posted as message 4, so mServiceConnections is only changed on the main thread.
     */
    public void addServiceConnection(ComponentName component, IPlugin from, IBinder token) {
        mHandler.obtainMessage(4, new AddServiceConnectionMsg(component, from, token)).sendToTarget();
    }

    /**
     * Binds the plugin application if needed and loads the class with its loader, falling back to
     * the loader of the application class itself. It links the instance to a CService token and
     * builds a package context whose outer context is the service. It then calls Service.attach
     * through reflection with the activity thread, token, application and default ActivityManager,
     * and runs onCreate. A missing application or most other failures return null.
     * ClassNotFoundException is rethrown unchecked.
     */
    public Service createService(ServiceInfo stubServiceInfo, ComponentName component, IBinder token) {
        String packageName = component.getPackageName();
        String className = component.getClassName();

        if (!PluginImpl.get().isApplicationBound()) {
            PluginImpl.get().bindApplication(stubServiceInfo.packageName, stubServiceInfo.processName);
        }
        Application application = PluginImpl.get().getPluginApplication();
        if (application == null) {
            return null;
        }
        try {
            ClassLoader classLoader = application.getClassLoader();
            if (classLoader == null) {
                classLoader = application.getClass().getClassLoader();
            }
            Service service = (Service) classLoader.loadClass(className).newInstance();
            if (token instanceof CService) {
                ((CService) token).setService(service);
            }

            Context srcContext = ChaosCore.getInstance().getContext();
            Context context = srcContext.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Context baseContext = ContextImpl.getImpl.invoke(context);
            ActivityCompatFixer.fixContext(baseContext);
            ContextImpl.setOuterContext.invoke(baseContext, service);
            ref.android.app.Service.attach.invoke(service,
                    baseContext,
                    ChaosRuntime.activityThread,
                    className,
                    token,
                    application,
                    ActivityManagerNative.getDefault.invoke()
            );
            service.onCreate();
            return service;
        } catch (ClassNotFoundException ex) {
            throw sneakyThrow(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A component with no recorded flags reports BIND_AUTO_CREATE.
     */
    public int getBindFlags(ComponentName component) {
        synchronized (mBindFlags) {
            Integer flags = mBindFlags.get(component);
            return flags == null ? Context.BIND_AUTO_CREATE : flags;
        }
    }

    /**
     * Chooses a factory by component and the binder's interface descriptor. The original binder is
     * returned when no factory matches or the descriptor cannot be read.
     */
    public IBinder getBinderProxy(IServiceConnectionProxy proxy, ComponentName name, IBinder binder) {
        try {
            BinderProxyFactory factory = getFactory(name, binder.getInterfaceDescriptor());
            if (factory == null) {
                return binder;
            } else {
                Pair<Context, ClassLoader> pair = getContextAndClassLoader(proxy);
                return factory.createProxy(pair.first, pair.second, binder);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return binder;
    }

    /**
     * Creates a record whose RunningServiceInfo carries this process's pid, uid and plugin process
     * name. Unlike getOrCreateCService, it leaves CService.activeSince at 0 and does not copy
     * foreground or started into the info.
     */
    public CService getCService(ComponentName componentName, boolean create) {
        CService cService = mServices.get(componentName);
        if (cService == null && create) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.pid = android.os.Process.myPid();
            info.process = PluginImpl.get().getPluginProcessName();
            info.service = componentName;
            info.uid = android.os.Process.myUid();

            cService = new CService(info);
            cService.lastActivityTime = info.activeSince = System.currentTimeMillis();
            mServices.put(componentName, cService);
            synchronized (mRunningServiceInfos) {
                mRunningServiceInfos.put(componentName, cService.runningServiceInfo);
            }
        }
        return cService;
    }

    public IServiceConnectionProxy getConnectionProxy(IServiceConnection sc) {
        synchronized (mConnectProxies) {
            IServiceConnectionProxy proxy = mConnectProxies.get(sc);
            if (proxy == null) {
                proxy = new IServiceConnectionProxy(sc);
                mConnectProxies.put(sc, proxy);
            }
            return proxy;
        }
    }

    public BinderProxyFactory getFactory(ComponentName componentName, String descriptor) {
        synchronized (mProxyFactories) {
            for (Map.Entry<CBinder, BinderProxyFactory> entry : mProxyFactories.entrySet()) {
                if (entry.getKey().equals(componentName, descriptor)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getCService, but a new record gets one timestamp written to both the CService
     * and its RunningServiceInfo, along with the current foreground and started values.
     */
    public CService getOrCreateCService(ComponentName componentName, boolean create) {
        CService cService = mServices.get(componentName);
        if (create && cService == null) {
            ActivityManager.RunningServiceInfo rinfo = new ActivityManager.RunningServiceInfo();
            cService = new CService(rinfo);
            long serviceTime = System.currentTimeMillis();
            cService.activeSince = serviceTime;
            cService.lastActivityTime = serviceTime;

            rinfo.activeSince = serviceTime;
            rinfo.foreground = cService.foreground;
            rinfo.lastActivityTime = serviceTime;
            rinfo.pid = android.os.Process.myPid();
            rinfo.process = PluginImpl.get().getPluginProcessName();
            rinfo.service = componentName;
            rinfo.started = cService.started;
            rinfo.uid = android.os.Process.myUid();

            mServices.put(componentName, cService);
            synchronized (mRunningServiceInfos) {
                mRunningServiceInfos.put(componentName, cService.runningServiceInfo);
            }
        }
        return cService;
    }

    /**
     * The list is new, but its elements are the live info objects, so later updates show through
     * to callers.
     */
    public List<ActivityManager.RunningServiceInfo> getRunningServiceInfo() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        synchronized (mRunningServiceInfos) {
            for (ActivityManager.RunningServiceInfo entry : mRunningServiceInfos.values()) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The first token from a client registers that client in mRemoteDiedCallback, so its death is
     * reported as message 6. The set ignores a token that is added twice.
     */
    public void handleAddServiceConnection(AddServiceConnectionMsg msg) {
        Map<ComponentName, Set<IBinder>> conns = mServiceConnections.get(msg.client.asBinder());
        if (conns == null) {
            conns = new HashMap<>();
            mServiceConnections.put(msg.client.asBinder(), conns);
            mRemoteDiedCallback.register(msg.client);
        }
        Set<IBinder> set = conns.get(msg.componentName);
        if (set == null) {
            set = new HashSet<>();
            conns.put(msg.componentName, set);
        }
        set.add(msg.token);
    }

    /**
     * Forgets every connection held by the dead client, then stops services left without users.
     */
    public void handleOnRemoteDied(IBinder token) {
        mServiceConnections.remove(token);
        stopUnavalibleServices();
    }

    /**
     * Ignored when the component has no record.
     */
    public void handleSetServiceForeground(SetForegroundMsg msg) {
        CService cService = mServices.get(msg.className);
        if (cService != null) {
            setServiceForground(msg.className, cService, msg.foreground, msg.id, msg.notification, msg.removeNotificaiton);
        }
    }

    /**
     * Fills in the record when only the component is known. Services without a record or without a
     * live instance are left alone.
     */
    public void handleStopService(ServiceData info) {
        if (info.cService == null) {
            info.cService = mServices.get(info.componentName);
        }
        // A request with startId -1 always clears started. A specific startId only clears it when
        // it equals the latest one. For example, a request for 3 while the service is at 4 returns
        // without stopping, because a newer start arrived.
        if (info.cService != null && info.stopRequested) {
            if (info.startId != -1 && info.cService.startId != info.startId) {
                return;
            }
            else {
                info.cService.started = false;
            }
        }
        if (info.cService != null && info.cService.service != null) {
            if (!info.cService.started) {
                // Destroys only when no client counts or connections remain. Foreground and bind
                // flags are cleared before onDestroy, and the records are dropped afterwards.
                if (info.cService.connCount == 0 && getConnectionCount(info.componentName) == 0) {
                    info.cService.foreground = false;
                    // The five-argument overload updates state only and makes no notification or
                    // ActivityManagerProxy calls.
                    setServiceForground(info.componentName, info.cService, false, 0, null);
                    mBindFlags.remove(info.componentName);
                    info.cService.service.onDestroy();

                    info.cService.service = null;

                    mServices.remove(info.componentName);
                    synchronized (mRunningServiceInfos) {
                        mRunningServiceInfos.remove(info.componentName);
                    }

                    // The host service stops itself once it hosts no plugin services.
                    if (mServices.size() == 0) {
                        if (mSelfService != null) {
                            mSelfService.stopSelf();
                        }

                    }
                }
            }
        }
    }

    /**
     * Removes the connection token from every component set of this client and deletes any set
     * that becomes empty. The client is unregistered from death tracking once it holds no
     * components. The final check covers all services, not only the affected ones.
     */
    public void handleUnbindService(UnbindServiceData info) {
        Set<ComponentName> needStopComponents = new HashSet<>();
        Map<ComponentName, Set<IBinder>> conns = mServiceConnections.get(info.client.asBinder());
        if (conns != null) {
            Iterator<Map.Entry<ComponentName, Set<IBinder>>> iterator = conns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ComponentName, Set<IBinder>> entry = iterator.next();
                Set<IBinder> set = entry.getValue();
                boolean removed = set.remove(info.connection);
                if (removed) {
                    needStopComponents.add(entry.getKey());
                    if (set.size() == 0) {
                        iterator.remove();
                        continue;
                    }
                }
            }

            if (conns.size() == 0) {
                mRemoteDiedCallback.unregister(info.client);
                mServiceConnections.remove(info.client.asBinder());
            }
        }
        stopUnavalibleServices();
    }

    /**
     * Forwards the change to every live service; one exception ends the loop, so later services
     * miss the callback.
     */
    public void onConfigurationChanged(Configuration newConfig){
        try{
            for (Map.Entry<ComponentName, CService> entry : mServices.entrySet()){
                if(entry.getValue().service!=null){
                    entry.getValue().service.onConfigurationChanged(newConfig);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same forwarding rule as onConfigurationChanged: the first exception skips the remaining
     * services.
     */
    public void onLowMemory(){
        try {
            for (Map.Entry<ComponentName, CService> entry : mServices.entrySet()){
                if(entry.getValue().service!=null){
                    entry.getValue().service.onLowMemory();
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes level unchanged to each live service, with the same stop-on-exception behavior.
     */
    public void onTrimMemory(int level){
        try {
            for (Map.Entry<ComponentName, CService> entry : mServices.entrySet()){
                if(entry.getValue().service!=null){
                    entry.getValue().service.onTrimMemory(level);
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the registered proxy, or the connection itself when none exists, so callers can
     * unbind with the result either way.
     */
    public IServiceConnection removeConnectionProxy(IServiceConnection sc) {
        synchronized (mConnectProxies) {
            IServiceConnectionProxy proxy = mConnectProxies.remove(sc);
            return proxy != null ? proxy : sc;
        }
    }

    public void removeServiceConnection(IPlugin from, IBinder token) {
        mHandler.obtainMessage(5, new UnbindServiceData(from, token)).sendToTarget();
    }

    public void setSelfService(Service service) {
        mSelfService = service;
    }

    public void setServiceForeground(ComponentName className, boolean foreground, int id, Notification notification, boolean removeNotificaiton) {
        SetForegroundMsg msg = new SetForegroundMsg(className, foreground, id, notification, removeNotificaiton);
        mHandler.obtainMessage(2, msg).sendToTarget();
    }

    /**
     * A specific startId is delayed 2000 ms so a start arriving meanwhile raises the service's
     * startId and the stop is skipped. A startId of -1 is handled at once. The return value is
     * always true.
     */
    public boolean stopService(final ComponentName componentName, int startId) {
        if (startId != -1) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, new ServiceData(componentName, true, startId)), 2000);
        } else {
            mHandler.obtainMessage(1, new ServiceData(componentName, true, startId)).sendToTarget();
        }
        return true;
    }

    /**
     * Sets the plugin's class loader on the intent so its extras can be unmarshalled in onUnbind.
     * It then runs the stop check directly on the calling thread, not through the handler.
     */
    public void unBindService(String from, ComponentName componentName, Intent intent) {
        CService cService = mServices.get(componentName);
        if (cService != null && cService.service != null) {
            cService.connCount--;
            intent.setExtrasClassLoader(cService.service.getClassLoader());
            cService.unBindService(from, intent);
            handleStopService(new ServiceData(cService, componentName));
        }
    }

    /**
     * RemoteCallbackList calls this when a registered client's binder dies; the work is posted as
     * message 6 to stay on the main thread.
     */
    private class RemoteDiedCallback extends RemoteCallbackList<IPlugin> {

        @Override
        public void onCallbackDied(IPlugin callback) {
            mHandler.obtainMessage(6, callback.asBinder()).sendToTarget();
        }
    }

    /**
     * Variant used during stop. It only updates the record, the foreground set, mIsForground and
     * the running info, without touching notifications.
     */
    private void setServiceForground(ComponentName component, CService cservice, boolean fore, int notificationId, Notification notification) {
        cservice.updateLastActivityTime();
        cservice.foreground = fore;
        if (cservice.foreground) {
            mForegroundClassNames.add(component);
        } else {
            mForegroundClassNames.remove(component);
        }
        if (mSelfService != null) {
            boolean isForeground = mForegroundClassNames.size() > 0;
            if (mIsForground != isForeground) {
                mIsForground = isForeground;
            }
        }

        synchronized (mRunningServiceInfos) {
            ActivityManager.RunningServiceInfo rinfo = mRunningServiceInfos.get(component);
            if (rinfo != null) {
                rinfo.foreground = cservice.foreground;
                rinfo.lastActivityTime = cservice.lastActivityTime;
            }
        }
    }

    private class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 1 stops, 2 sets foreground, 4 adds a connection, 5 removes one and 6 handles a dead
            // client.
            switch (msg.what) {
                case 1:
                    handleStopService((ServiceData) msg.obj);
                    break;
                case 2:
                    handleSetServiceForeground((SetForegroundMsg) msg.obj);
                    break;
                case 4:
                    handleAddServiceConnection((AddServiceConnectionMsg) msg.obj);
                    break;
                case 5:
                    handleUnbindService((UnbindServiceData) msg.obj);
                    break;
                case 6:
                    handleOnRemoteDied((IBinder) msg.obj);
                    break;
            }
        }
    }

    /**
     * Carries setServiceForeground arguments to the main thread as message 2.
     */
    private static class SetForegroundMsg {
        public ComponentName className;
        public boolean foreground;
        public int id;
        public Notification notification;
        public boolean removeNotificaiton;

        public SetForegroundMsg(ComponentName className, boolean foreground, int id, Notification notification, boolean removeNotificaiton) {
            this.className = className;
            this.foreground = foreground;
            this.id = id;
            this.notification = notification;
            this.removeNotificaiton = removeNotificaiton;
        }
    }
}

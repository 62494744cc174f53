package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.chaos.helper.compat.StubIntents;
import com.welrovex.chaos.host.IBindServiceProxy;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.account.ActivityManagerProxy;
import com.welrovex.chaos.plugin.stub.service.CService;
import com.welrovex.chaos.plugin.stub.service.CServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类复写父类的部分方法用于给子类处理，子类是针对不同进程的Service类，都继承于此类
 */
public class StubService extends Service {
    private static final String TAG = StubService.class.getSimpleName();

    boolean isInit = false;

    private void initSelf() {
        if (!isInit) {
            isInit = true;
            CServiceManager.get().setSelfService(this);
        }
    }

    /**
     * @return true 代表初始化了
     */
    public boolean init(String tag, CStub.StubInfo info) {
        if (PluginImpl.get().getProcessRecord() == null) {
            int pid = ActivityManagerProxy.getInstance().getProcessPid(info.componentInfo.packageName,
                    info.componentInfo.processName, true);
            return pid >= 0;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }

        CStub.StubInfo stubInfo = CStub.getStubInfoByServiceIntent(intent);

        if (stubInfo == null) {
            return null;
        }

        if (!init("Service调试 onBind() ", stubInfo)) {
            stopSelf();
            return null;
        }

        initSelf();

        CService cService = CServiceManager.get().getCService(stubInfo.componentName, true);

        if (CServiceManager.get().getBindFlags(stubInfo.componentName) != 0 || cService.isServiceNotNull()) {

            if (!cService.isServiceNotNull()) {
                try {
                    Service service = CServiceManager.get().createService((ServiceInfo) stubInfo.componentInfo,
                            stubInfo.componentName, cService);
                    cService.setService(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (cService.isServiceNotNull()) {
                stubInfo.intent.setExtrasClassLoader(cService.getService().getClassLoader());
                IBinder iBinder = cService.getServiceToken(intent.getType(), stubInfo.intent);

                cService.addConnCount();

                return new BindServiceProxy(stubInfo.componentName, iBinder).asBinder();
            }
        }

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CServiceManager.get().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销
        CServiceManager.get().setSelfService(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CServiceManager.get().onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = "Service调试 onStartCommand[" + startId + "](" + flags + ")";

        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        CStub.StubInfo stubInfo = CStub.getStubInfo(intent);

        if (stubInfo == null) {
            return Service.START_NOT_STICKY;
        }

        if (!init(tag, stubInfo)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        initSelf();

        String action = stubInfo.intent != null ? stubInfo.intent.getAction() : null;

        if (action != null && action.startsWith("com.google.android.chimera")) {
            return Service.START_NOT_STICKY;
        }

        CService cService = CServiceManager.get().getCService(stubInfo.componentName, true);

        if (!cService.isServiceNotNull()) {
            try {
                Service service = CServiceManager.get().createService((ServiceInfo) stubInfo.componentInfo,
                        stubInfo.componentName, cService);
                cService.setService(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (cService.isServiceNotNull()) {
            cService.setStart(true);  // 标记Service调用过startService
            cService.addStartId();

            Service service = cService.getService();
            Intent pluginIntent = stubInfo.intent;
            StubIntents.restoreExtras(pluginIntent, cService.getService().getClassLoader());
            int result = service.onStartCommand(pluginIntent, flags, cService.getStartId());

            return result == Service.START_STICKY ? Service.START_REDELIVER_INTENT : result;
        } else {
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CServiceManager.get().onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (PluginImpl.get().getProcessRecord() != null) {
            CStub.StubIntent stubIntent = CStub.getStubIntent(intent);
            if (stubIntent != null) {
                CServiceManager.get().unBindService(intent.getType(), stubIntent.componentName, stubIntent.intent);
            }
        }
        return false;
    }

    static class BindServiceProxy extends IBindServiceProxy.Stub {

        // Binder代理类集合
        private static Map<String, BinderProxy> binderProxies = new HashMap<>();

        static {
            addAccountServiceProxy();
        }

        private ComponentName componentName;
        private IBinder iBinder;

        public BindServiceProxy(ComponentName componentName, IBinder iBinder) {
            this.componentName = componentName;

            if (iBinder instanceof Binder) {
                Binder binder = (Binder) iBinder;
                BinderProxy found = binderProxies.get(binder.getInterfaceDescriptor());
                if (found != null) {
                    this.iBinder = found.createServiceBinder(binder);
                } else {
                    this.iBinder = iBinder;
                }
            } else {
                this.iBinder = iBinder;
            }
        }

        private static void addAccountServiceProxy() {
            binderProxies.put("android.accounts.IAccountAuthenticator", new ServiceBinderFactory());
        }

        @Override
        public ComponentName getServiceComponent() {
            return componentName;
        }

        @Override
        public IBinder getServiceInterface() {
            return iBinder;
        }

        static class ServiceBinderFactory implements BinderProxy {

            @Override
            public Binder createServiceBinder(Binder binder) {
                return new ServiceBinder(android.os.Process.SYSTEM_UID, binder);
            }
        }
    }

    private static class ServiceBinder extends Binder {

        private long identity;
        private Binder binder;

        public ServiceBinder(int uid, Binder binder) {
            this.identity = ((long) uid << 32) | android.os.Process.myPid();
            this.binder = binder;
        }

        @Override
        public void attachInterface(IInterface owner, String descriptor) {
            binder.attachInterface(owner, descriptor);
        }

        @Override
        public String getInterfaceDescriptor() {
            return binder.getInterfaceDescriptor();
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            long token = Binder.clearCallingIdentity();
            try {
                Binder.restoreCallingIdentity(identity);

                return binder.transact(code, data, reply, flags);
            } finally {

                Binder.restoreCallingIdentity(token);
            }
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return binder.queryLocalInterface(descriptor);
        }
    }

    //Binder代理类工厂
    private interface BinderProxy {
        Binder createServiceBinder(Binder binder);
    }

    public static class P0 extends StubService {
    }

    public static class P1 extends StubService {

    }

    public static class P2 extends StubService {

    }

    public static class P3 extends StubService {

    }

    public static class P4 extends StubService {

    }

    public static class P5 extends StubService {
    }

    public static class P6 extends StubService {
    }

    public static class P7 extends StubService {
    }

    public static class P8 extends StubService {
    }

    public static class P9 extends StubService {
    }

    public static class P10 extends StubService {
    }

    public static class P11 extends StubService {
    }

    public static class P12 extends StubService {
    }

    public static class P13 extends StubService {
    }

    public static class P14 extends StubService {
    }

    public static class P15 extends StubService {
    }

    public static class P16 extends StubService {
    }

    public static class P17 extends StubService {
    }

    public static class P18 extends StubService {
    }

    public static class P19 extends StubService {
    }

    public static class P20 extends StubService {
    }

    public static class P21 extends StubService {
    }

    public static class P22 extends StubService {
    }

    public static class P23 extends StubService {
    }

    public static class P24 extends StubService {
    }

    public static class P25 extends StubService {
    }

    public static class P26 extends StubService {
    }

    public static class P27 extends StubService {
    }

    public static class P28 extends StubService {
    }

    public static class P29 extends StubService {
    }

    public static class P30 extends StubService {
    }

    public static class P31 extends StubService {
    }

    public static class P32 extends StubService {
    }

    public static class P33 extends StubService {
    }

    public static class P34 extends StubService {
    }

    public static class P35 extends StubService {
    }

    public static class P36 extends StubService {
    }

    public static class P37 extends StubService {
    }

    public static class P38 extends StubService {
    }

    public static class P39 extends StubService {
    }

    public static class P40 extends StubService {
    }

    public static class P41 extends StubService {
    }

    public static class P42 extends StubService {
    }

    public static class P43 extends StubService {
    }

    public static class P44 extends StubService {
    }

    public static class P45 extends StubService {
    }

    public static class P46 extends StubService {
    }

    public static class P47 extends StubService {
    }

    public static class P48 extends StubService {
    }

    public static class P49 extends StubService {
    }
}

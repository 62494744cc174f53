/*
 * Forwards package and component lookups to a remote IPackageManager fetched from ServiceProxy,
 * and turns failed calls into null, -1, a default enabled state or an empty list. Several
 * single-result lookups share one post-step: when BLYApplication.PROXY_HOST_NAME is set and the
 * result belongs to BLYApplication.PROXY_CHECK_PKG, the embedded ApplicationInfo goes through
 * AppInfoPatcher.fix with that host name before it is returned. An exception in that step is
 * printed, and the object is still returned as it stands. The query methods and resolveService2
 * return remote results without this step.
 */
package com.welrovex.chaos.plugin.account;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;

import com.welrovex.chaos.host.IPackageManager;
import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.chaos.patch.appinfo.AppInfoPatcher;
import com.welrovex.chaosapp.application.BLYApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageManagerProxy {


    /**
     * Eagerly created shared instance; the class keeps no other state.
     */
    private static final PackageManagerProxy instance = new PackageManagerProxy();

    public static PackageManagerProxy getInstance() {
        return instance;
    }

    public void setComponentEnabled(ComponentName component, int newState, int flags) {
        try {
            // Only the component and the new state are forwarded; flags is ignored.
            getPackageManager().setComponentEnabledSetting(component, newState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean activitySupportsIntent2(ComponentName component, Intent intent, String resolvedType)  {
        try {
            return getPackageManager().activitySupportsIntent(component, intent, resolvedType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns PackageManager.PERMISSION_DENIED on RemoteException.
     */
    public int checkPermission3(String permission, String chaosPkg)  {
        try {
            return getPackageManager().checkPermission(permission, chaosPkg);
        } catch (RemoteException e) {

            e.printStackTrace();
        }

        return PackageManager.PERMISSION_DENIED;
    }

    public ActivityInfo getActivityInfo2(ComponentName component, int flag)  {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(component, flag);
            try {
                // Patching is keyed on the package of the application that owns the activity, and
                // runs only while a proxy host name is set.
                if (ai != null &&  BLYApplication.PROXY_HOST_NAME  != null) {
                    if (ai.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ai;
        } catch (RemoteException e) {
            // RemoteException yields null silently, unlike most siblings, which print it first.
            return null;
        }

    }

    public ApplicationInfo getApplicationInfo2(String pkg, int flag)  {


        try {

            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, flag);
            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    // Unlike the component lookups, this compares the requested pkg string, not
                    // the returned info's package; a null pkg throws inside the inner try, which
                    // prints it and returns ai unpatched.
                    if (pkg.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ai;

        } catch  (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns PackageManager.COMPONENT_ENABLED_STATE_DEFAULT on failure.
     */
    public int getComponentEnabledSetting2(ComponentName component) {
        try {
            return getPackageManager().getComponentEnabledSetting(component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    public List<ApplicationInfo> getInstalledApplications2(int flag)  {
        try {
            // Unwraps the remote container; a RemoteException gives a new, mutable empty list.
            return getPackageManager().getInstalledApplications(flag).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<PackageInfo> getInstalledPackages2(int flag)  {
        try {
            return getPackageManager().getInstalledPackages(flag).getList();
        } catch (RemoteException e) {
            // RemoteException gives null here rather than an empty list, so callers must check for
            // null.
            return null;
        }
    }



    public IPackageManager getPackageManager() {
        return ServiceProxy.getInterface(IPackageManager.class);
    }

    public String getNameForUid(int appId) {

        try {
            // Any exception, not only RemoteException, gives null.
            return getPackageManager().getNameForCUid(appId);
        }catch (Exception e){
            return null;
        }

    }

    public PackageInfo getPackageInfo2(String pkg, int flag)  {
        try {

            PackageInfo localPackageInfo = getPackageManager().getPackageInfo(pkg, flag);
            try {
                if (localPackageInfo != null && BLYApplication.PROXY_HOST_NAME != null) {
                    // The requested pkg decides whether to patch, and the patch targets the
                    // package's applicationInfo; a failure there is caught, and the info is
                    // returned anyway.
                    if (pkg.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(localPackageInfo.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return localPackageInfo;
        } catch (RemoteException e) {
        }
        // A RemoteException is dropped without logging and the result is null.
        return null;
    }

    public int getPackageUid2(String pkg)  {

        try {
            // Returns -1 on any exception.
            return getPackageManager().getPackageUid(pkg);
        } catch (Exception e) {

            return -1;
        }


    }

    public String[] getPackagesForUid(int appId) {

        try {
            // Returns null on any exception, so the caller cannot tell a failure from an unknown
            // uid.
            return getPackageManager().getPackagesForCUid(appId);
        } catch (Exception e) {

            return null;
        }

    }

    public PermissionGroupInfo getPermissionGroupInfo2(String name, int flag)  {



        try {
            // RemoteException is printed and turned into null.
            return getPackageManager().getPermissionGroupInfo(name, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }


    public ProviderInfo getProviderInfo2(ComponentName comp,  int flag) {
        try {

            // Patched by the owning application's package name, the same rule as the activity
            // lookup.
            ProviderInfo ai = getPackageManager().getProviderInfo(comp, flag);
            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    if (ai.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return ai;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActivityInfo getReceiverInfo2(ComponentName component, int flag)  {
        try {
            // Receivers come back as ActivityInfo and get the same package-based patch as
            // activities.
            ActivityInfo ai = getPackageManager().getReceiverInfo(component, flag);
            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    if (ai.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return ai;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }


    public List<ReceiverInfo> getReceiverInfos2(String action, String duid)  {
        try {
            // Returns null on any exception, not an empty list.
            return getPackageManager().getReceiverInfos(action, duid);
        } catch (Exception e) {

            return null;
        }

    }


    public ServiceInfo getServiceInfo2(ComponentName component, int flag)  {
        try {
            // Services get the same patch rule, applied to the ServiceInfo's applicationInfo.
            ServiceInfo ai = getPackageManager().getServiceInfo(component, flag);
            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    if (ai.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ai;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }


    public List<ProviderInfo> queryContentProviders2(String processName, int uid)  {
        try {
            // Unwraps the remote container; failure gives a new mutable empty list.
            return getPackageManager().queryContentProviders(processName, uid).getList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<ResolveInfo> queryIntentActivities2(Intent intent, String resolvedType, int flags) {
        try {
            // Every exception is swallowed silently, and the fallback is the immutable
            // Collections.emptyList(), so callers must not add to it.
            return getPackageManager().queryIntentActivities(intent, resolvedType, flags);
        } catch (Exception e) {
        }
        return Collections.emptyList();
    }

    public List<ResolveInfo> queryIntentContentProviders2(Intent intent, String resolvedType, int flag)  {
        try {
            // Unlike the other query methods, this falls back to a mutable ArrayList and prints
            // the failure.
            return getPackageManager().queryIntentContentProviders(intent, resolvedType, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public List<ResolveInfo> queryIntentReceivers2(Intent intent, String resolvedType, int flag)  {
        try {
            // RemoteException is dropped without logging; the fallback is immutable.
            return getPackageManager().queryIntentReceivers(intent, resolvedType, flag);
        } catch (RemoteException e) {
        }
        return Collections.emptyList();
    }

    public List<ResolveInfo> queryIntentServices2(Intent intent, String resolvedType, int flag) {

        try {
            // Same silent, immutable empty fallback as queryIntentReceivers2.
            return getPackageManager().queryIntentServices(intent, resolvedType, flag);
        } catch (RemoteException e) {
        }
        return Collections.emptyList();
    }


    public ProviderInfo resolveContentProvider2(String auth,  int flag) {
        try {


            // Authority resolution gets the same patch as the other provider lookup.
            ProviderInfo ai = getPackageManager().resolveContentProvider(auth, flag);
            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    if (ai.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ai;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Same patch rule as the other info lookups. Any exception inside the patch step is caught,
     * and ai is still returned.
     */
    public ResolveInfo resolveIntent2(Intent intent,  String resolvedType, int flags)  {

        try {
            ResolveInfo ai = getPackageManager().resolveIntent(intent, resolvedType, flags);

            try {
                if (ai != null && BLYApplication.PROXY_HOST_NAME != null) {
                    // A ResolveInfo without activityInfo makes this line throw; the inner catch
                    // prints it and returns ai unpatched.
                    if (ai.activityInfo.applicationInfo.packageName.equals(BLYApplication.PROXY_CHECK_PKG)) {
                        AppInfoPatcher.fix(ai.activityInfo.applicationInfo, BLYApplication.PROXY_HOST_NAME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ai;
        } catch (RemoteException e) {

            e.printStackTrace();
        }
        return null;
    }

    public ResolveInfo resolveService2(Intent intent,   String resolvedType,  int flag)  {
        try {
            // The result is returned without the patch step, and a RemoteException silently yields
            // null.
            return getPackageManager().resolveService(intent, resolvedType, flag);
        } catch (RemoteException e) {

        }
        return null;
    }

}

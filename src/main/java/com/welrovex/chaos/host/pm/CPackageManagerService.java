/*
 * Acts as an in-memory package manager for installed plugins. analyzePackageLocked indexes a
 * parsed VPackage's activities, receivers, services and providers into separate
 * ComponentResolvers, both by ComponentName and by intent filter, and it maps every provider
 * authority. deletePackageLocked undoes this indexing. A query naming a component looks it up
 * directly, while an implicit one runs the IntentResolver filter match; infos returned from the
 * lookups are copies. Permission checks go to the host's PackageManager, checked against the host
 * package.
 */
package com.welrovex.chaos.host.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.host.IPackageManager;
import com.welrovex.chaos.host.pm.parser.VPackage;
import com.welrovex.chaos.parcel.ReceiverInfo;
import com.welrovex.chaos.parcel.VParceledListSlice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The package manager of the installed plugins: their components by name and by intent filter.
 */
public class CPackageManagerService extends IPackageManager.Stub {
    private static CPackageManagerService sInstance;

    /**
     * Keyed by package name; installing a package of the same name again replaces the entry.
     */
    private final Map<String, VPackage> mPackages = new HashMap<>();
    /**
     * Each authority string maps to one provider; when two providers claim the same authority, the
     * one indexed last wins.
     */
    private final Map<String, ProviderInfo> mAuthorities = new HashMap<>();
    private final ComponentResolver mActivities = new ComponentResolver();
    private final ComponentResolver mReceivers = new ComponentResolver();
    private final ComponentResolver mServices = new ComponentResolver();
    private final ComponentResolver mProviders = new ComponentResolver();

    /**
     * Created on first use under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized CPackageManagerService get() {
        if (sInstance == null) {
            sInstance = new CPackageManagerService();
        }
        return sInstance;
    }

    public synchronized void analyzePackageLocked(VPackage p) {
        mPackages.put(p.packageName, p);
        index(p.activities, mActivities);
        index(p.receivers, mReceivers);
        index(p.services, mServices);
        index(p.providers, mProviders);
        for (VPackage.Component<ProviderInfo> c : p.providers) {
            if (c.info.authority != null) {
                // The authority attribute may name several authorities separated by ';'. For
                // example, "a;b" gives two entries that both point to the same ProviderInfo.
                for (String authority : c.info.authority.split(";")) {
                    mAuthorities.put(authority, c.info);
                }
            }
        }
    }

    private static <I extends ComponentInfo> void index(List<VPackage.Component<I>> components, ComponentResolver resolver) {
        for (VPackage.Component<I> c : components) {
            // Keying by package and class name lets the get*Info methods and explicit-component
            // queries find the info directly.
            resolver.components.put(new ComponentName(c.info.packageName, c.info.name), c.info);
            for (VPackage.IntentInfo info : c.intents) {
                resolver.addFilter(info);
            }
        }
    }

    private static <I extends ComponentInfo> void unindex(List<VPackage.Component<I>> components, ComponentResolver resolver) {
        for (VPackage.Component<I> c : components) {
            resolver.components.remove(new ComponentName(c.info.packageName, c.info.name));
            for (VPackage.IntentInfo info : c.intents) {
                resolver.removeFilter(info);
            }
        }
    }

    public synchronized void deletePackageLocked(String packageName) {
        VPackage p = mPackages.remove(packageName);
        if (p == null) {
            return;
        }
        unindex(p.activities, mActivities);
        unindex(p.receivers, mReceivers);
        unindex(p.services, mServices);
        unindex(p.providers, mProviders);
        // Authorities are matched by the package name in each stored info, so every authority of
        // the package's providers is removed.
        mAuthorities.values().removeIf(info -> packageName.equals(info.packageName));
    }

    /**
     * The plugins run under the host's uid, so the host's grants decide.
     */
    public int checkUidPermission(String permission, int uid, String packageName) {
        // The uid and the plugin's package name play no part, because the check is made for the
        // host package.
        return checkPermission(permission, packageName);
    }

    @Override
    public int checkPermission(String permission, String pkgName) {
        return hostPackageManager().checkPermission(permission, ChaosCore.getInstance().getHostPackageName());
    }

    @Override
    public void setComponentEnabledSetting(ComponentName component, int newState) {
        ComponentStateStore.getInstance().setState(component, newState);
    }

    @Override
    public int getComponentEnabledSetting(ComponentName component) {
        return ComponentStateStore.getInstance().getState(component);
    }

    @Override
    public synchronized boolean activitySupportsIntent(ComponentName component, Intent intent, String resolvedType) {
        // Clearing the component makes the copy implicit so that filter matching is used,
        // restricted to the component's package. The component supports the intent if any match
        // has its class name.
        for (ResolveInfo info : queryIntentActivities(new Intent(intent).setComponent(null).setPackage(component.getPackageName()), resolvedType, 0)) {
            if (component.getClassName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized ActivityInfo getActivityInfo(ComponentName component, int flags) {
        // copyOf(null) is null, so an unknown component returns null rather than throwing.
        return (ActivityInfo) copyOf(mActivities.components.get(component));
    }

    @Override
    public synchronized ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        return (ActivityInfo) copyOf(mReceivers.components.get(component));
    }

    @Override
    public synchronized ServiceInfo getServiceInfo(ComponentName component, int flags) {
        return (ServiceInfo) copyOf(mServices.components.get(component));
    }

    @Override
    public synchronized ProviderInfo getProviderInfo(ComponentName component, int flags) {
        return (ProviderInfo) copyOf(mProviders.components.get(component));
    }

    /**
     * A copy of a component's info, so callers cannot change the record; null for null.
     */
    private static ComponentInfo copyOf(ComponentInfo info) {
        // Services and providers are checked first; anything else is taken to be an ActivityInfo,
        // which covers both activities and receivers. The copy constructors give each caller its
        // own object.
        if (info instanceof ServiceInfo) {
            return new ServiceInfo((ServiceInfo) info);
        }
        if (info instanceof ProviderInfo) {
            return new ProviderInfo((ProviderInfo) info);
        }
        return info != null ? new ActivityInfo((ActivityInfo) info) : null;
    }

    @Override
    public synchronized ApplicationInfo getApplicationInfo(String packageName, int flags) {
        VPackage p = mPackages.get(packageName);
        return p != null ? new ApplicationInfo(p.applicationInfo) : null;
    }

    @Override
    public synchronized PackageInfo getPackageInfo(String packageName, int flags) {
        VPackage p = mPackages.get(packageName);
        if (p == null) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = p.packageName;
        info.versionCode = p.versionCode;
        info.versionName = p.versionName;
        info.sharedUserId = p.sharedUserId;
        info.applicationInfo = new ApplicationInfo(p.applicationInfo);
        // Each array is filled only when its flag is set, and it holds the indexed info objects
        // themselves, not copies.
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            info.activities = infos(p.activities, new ActivityInfo[p.activities.size()]);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            info.receivers = infos(p.receivers, new ActivityInfo[p.receivers.size()]);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0) {
            info.services = infos(p.services, new ServiceInfo[p.services.size()]);
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            info.providers = infos(p.providers, new ProviderInfo[p.providers.size()]);
        }
        if ((flags & PackageManager.GET_PERMISSIONS) != 0) {
            info.requestedPermissions = p.requestedPermissions.toArray(new String[0]);
        }
        return info;
    }

    private static <I extends ComponentInfo> I[] infos(List<VPackage.Component<I>> components, I[] out) {
        // The caller sizes out to the list, so every component is copied in order.
        for (int i = 0; i < out.length; i++) {
            out[i] = components.get(i).info;
        }
        return out;
    }

    @Override
    public synchronized VParceledListSlice getInstalledApplications(int flags) {
        List<ApplicationInfo> list = new ArrayList<>();
        for (String name : mPackages.keySet()) {
            // getApplicationInfo takes the same lock again, which the reentrant monitor allows.
            list.add(getApplicationInfo(name, flags));
        }
        return new VParceledListSlice<>(list);
    }

    @Override
    public synchronized VParceledListSlice getInstalledPackages(int flags) {
        List<PackageInfo> list = new ArrayList<>();
        for (String name : mPackages.keySet()) {
            list.add(getPackageInfo(name, flags));
        }
        return new VParceledListSlice<>(list);
    }

    @Override
    public synchronized String getNameForCUid(int uid) {
        String[] names = getPackagesForCUid(uid);
        // With several packages on one uid, the first is whichever the HashMap iterates first; no
        // match gives null.
        return names.length > 0 ? names[0] : null;
    }

    @Override
    public synchronized String[] getPackagesForCUid(int uid) {
        List<String> names = new ArrayList<>();
        for (VPackage p : mPackages.values()) {
            if (p.applicationInfo.uid == uid) {
                names.add(p.packageName);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public synchronized int getPackageUid(String packageName) {
        VPackage p = mPackages.get(packageName);
        // An unknown package gives -1.
        return p != null ? p.applicationInfo.uid : -1;
    }

    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        try {
            return hostPackageManager().getPermissionGroupInfo(name, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public synchronized List<ReceiverInfo> getReceiverInfos(String packageName, String processName) {
        List<ReceiverInfo> list = new ArrayList<>();
        VPackage p = mPackages.get(packageName);
        if (p != null) {
            for (VPackage.Component<ActivityInfo> c : p.receivers) {
                // A null processName selects every receiver of the package. Each filter is copied,
                // so the ReceiverInfo does not share the indexed filters.
                if (processName == null || processName.equals(c.info.processName)) {
                    List<android.content.IntentFilter> filters = new ArrayList<>();
                    for (VPackage.IntentInfo info : c.intents) {
                        filters.add(new android.content.IntentFilter(info.intentFilter));
                    }
                    list.add(new ReceiverInfo(c.info, filters));
                }
            }
        }
        return list;
    }

    @Override
    public synchronized VParceledListSlice queryContentProviders(String processName, int uid) {
        List<ProviderInfo> list = new ArrayList<>();
        for (VPackage p : mPackages.values()) {
            for (VPackage.Component<ProviderInfo> c : p.providers) {
                // A null processName matches any process, and a uid of zero or less matches any
                // package.
                if ((processName == null || processName.equals(c.info.processName)) && (uid <= 0 || p.applicationInfo.uid == uid)) {
                    list.add(new ProviderInfo(c.info));
                }
            }
        }
        return new VParceledListSlice<>(list);
    }

    @Override
    public synchronized ProviderInfo resolveContentProvider(String authority, int flags) {
        // The authority must equal one indexed authority exactly; a match returns a copy.
        ProviderInfo info = mAuthorities.get(authority);
        return info != null ? new ProviderInfo(info) : null;
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, mActivities);
    }

    @Override
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, mReceivers);
    }

    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, mServices);
    }

    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, mProviders);
    }

    /** An activity, else a service: the plugin's stopService and pending services resolve their service here. */
    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        // Services are tried only when no activity matches, and the first entry of the chosen list
        // is returned.
        List<ResolveInfo> list = queryIntentActivities(intent, resolvedType, flags);
        if (list.isEmpty()) {
            list = queryIntentServices(intent, resolvedType, flags);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> list = queryIntentServices(intent, resolvedType, flags);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * An explicit intent gives its component, an implicit one every matching filter.
     */
    private synchronized List<ResolveInfo> query(Intent intent, String resolvedType, int flags, ComponentResolver resolver) {
        ComponentName component = intent.getComponent();
        // An intent without a component may still name one through its selector intent, and that
        // component is then used.
        if (component == null && intent.getSelector() != null) {
            component = intent.getSelector().getComponent();
        }
        if (component != null) {
            List<ResolveInfo> list = new ArrayList<>();
            ComponentInfo info = resolver.components.get(component);
            if (info != null) {
                // A named component gives at most one result, with no filter and a match of 0. An
                // unknown name gives an empty list, without falling back to filter matching.
                list.add(toResolveInfo(info, null, 0));
            }
            return list;
        }
        if (resolvedType == null) {
            // Filter matching needs a MIME type, so the intent's own type is used when the caller
            // gave none.
            resolvedType = intent.getType();
        }
        // Only MATCH_DEFAULT_ONLY is passed on from the flags, as the resolver's default-only
        // switch.
        return resolver.queryIntent(intent, resolvedType, (flags & PackageManager.MATCH_DEFAULT_ONLY) != 0);
    }

    private static ResolveInfo toResolveInfo(ComponentInfo info, VPackage.IntentInfo filter, int match) {
        ResolveInfo r = new ResolveInfo();
        ComponentInfo copy = copyOf(info);
        if (copy instanceof ServiceInfo) {
            r.serviceInfo = (ServiceInfo) copy;
        } else if (copy instanceof ProviderInfo) {
            r.providerInfo = (ProviderInfo) copy;
        } else {
            r.activityInfo = (ActivityInfo) copy;
        }
        if (filter != null) {
            r.filter = filter.intentFilter;
            // Priority and isDefault come from the filter, so they are set only for results found
            // by filter matching.
            r.priority = filter.intentFilter.getPriority();
            r.isDefault = filter.intentFilter.hasCategory(Intent.CATEGORY_DEFAULT);
        }
        r.match = match;
        return r;
    }

    /**
     * The components of one kind, by name and by intent filter.
     */
    private static class ComponentResolver extends IntentResolver<VPackage.IntentInfo, ResolveInfo> {
        final Map<ComponentName, ComponentInfo> components = new HashMap<>();

        @Override
        protected boolean acceptFilter(VPackage.IntentInfo filter, List<ResolveInfo> dest) {
            // Every matching filter is kept.
            return true;
        }

        @Override
        protected boolean matchPackage(String packageName, VPackage.IntentInfo info) {
            // A filter belongs to a package when its owning component's info has that package
            // name.
            return TextUtils.equals(packageName, info.component.info.packageName);
        }

        @Override
        protected ResolveInfo newResult(VPackage.IntentInfo filter, int match) {
            // Each filter match becomes a ResolveInfo carrying a copy of its component's info.
            return toResolveInfo(filter.component.info, filter, match);
        }

        @Override
        protected void filterResults(List<ResolveInfo> results) {
        }

        @Override
        protected VPackage.IntentInfo[] newArray(int size) {
            return new VPackage.IntentInfo[size];
        }
    }

    private static PackageManager hostPackageManager() {
        return ChaosCore.getInstance().getContext().getPackageManager();
    }
}

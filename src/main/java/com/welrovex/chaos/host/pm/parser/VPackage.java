/*
 * Holds a parsed plugin package as plain public fields: PackageParserUtils.parsePackage fills the
 * scalars and the four component lists, and applyPluginInfo later points each component's info at
 * applicationInfo. Components and their filters link both ways, each Component owning its
 * IntentInfo list and each IntentInfo naming its Component.
 */
package com.welrovex.chaos.host.pm.parser;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.welrovex.chaos.parcel.PluginInfo;

import java.util.ArrayList;

/**
 * A parsed plugin package: its application, its components with their intent filters and the
 * permissions it asks for.
 */
public class VPackage {
    public String packageName;
    public String sharedUserId;
    public int versionCode;
    public String versionName;
    public ApplicationInfo applicationInfo;
    /**
     * These lists are final and created here, so they are never null; a package without such
     * components leaves them empty.
     */
    public final ArrayList<Component<ActivityInfo>> activities = new ArrayList<>();
    public final ArrayList<Component<ActivityInfo>> receivers = new ArrayList<>();
    public final ArrayList<Component<ServiceInfo>> services = new ArrayList<>();
    public final ArrayList<Component<ProviderInfo>> providers = new ArrayList<>();
    public final ArrayList<String> requestedPermissions = new ArrayList<>();
    /**
     * The PluginInfo the plugin manager installed this package with.
     */
    public PluginInfo pluginInfo;

    /**
     * Generic over the ComponentInfo subtype so activities, services and providers keep their
     * concrete info type without casts.
     */
    public static class Component<I extends ComponentInfo> {
        public final I info;
        public final ArrayList<IntentInfo> intents = new ArrayList<>();

        public Component(I info) {
            this.info = info;
        }
    }

    public static class IntentInfo {
        public final IntentFilter intentFilter;
        /**
         * Back-reference to the owning component, set by PackageParserUtils.add to the component
         * whose intents list holds this entry.
         */
        public final Component<?> component;

        public IntentInfo(IntentFilter intentFilter, Component<?> component) {
            this.intentFilter = intentFilter;
            this.component = component;
        }
    }
}

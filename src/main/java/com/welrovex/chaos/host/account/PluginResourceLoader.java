/*
 * Loads resources from a plugin APK named in the package registry. getPluginResources builds an
 * AssetManager over the APK path, pairs it with the host's display metrics and configuration, and
 * loadXmlMetaData uses that to open an XML resource whose id sits in a service's meta-data.
 */
package com.welrovex.chaos.host.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.welrovex.chaos.host.pm.VPackageRegistry;
import com.welrovex.chaos.parcel.PluginInfo;

public class PluginResourceLoader {

    public XmlResourceParser loadXmlMetaData(final Context context, final ServiceInfo info, final String key) {
        Bundle metaData = info.metaData;
        if (metaData != null) {
            // Bundle.getInt returns 0 when the key is missing, so 0 means no resource is named.
            int resid = metaData.getInt(key);
            if (resid != 0) {
                try {
                    // Any failure, including a null Resources for an unregistered package, is
                    // printed and falls through to the null return.
                    return getPluginResources(context, info.applicationInfo).getXml(resid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public Resources getPluginResources(Context context, ApplicationInfo info) {
        PluginInfo pluginInfo = VPackageRegistry.getPluginInfo(info.packageName);
        if (pluginInfo != null) {
            // The AssetManager is built and given the APK path through reflection wrappers, since
            // that constructor and addAssetPath are not public API.
            AssetManager assetManager = ref.android.content.res.AssetManager.ctor.newInstance();
            ref.android.content.res.AssetManager.addAssetPath.invoke(assetManager, pluginInfo.getApkPath());

            Resources hostRes = context.getResources();

            // Uses the host's metrics and configuration so plugin resources resolve against the
            // same screen density and locale as the host.
            return new Resources(assetManager, hostRes.getDisplayMetrics(), hostRes.getConfiguration());
        } else {
            // Null signals that the package is not registered as a plugin.
            return null;
        }
    }
}

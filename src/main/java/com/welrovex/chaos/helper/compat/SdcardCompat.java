/*
 * Adjusts app state when the SD card is virtualised. It rewrites the cached external root of
 * FileProvider path strategies so content URIs resolve against the real external storage. It also
 * redirects file URIs in intents from the real SD card paths into the virtual SD card directory.
 * repairFileProviders selects the providers to touch and hands each to fixExternalRoot, which
 * works purely by reflection on the provider class's static cache.
 */
package com.welrovex.chaos.helper.compat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.ReflectUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * SD卡虚拟化相关适配
 *
 * <p>FileProvider内部缓存问题
 */
public class SdcardCompat {

    /**
     * FileProvider组件下缓存的FileProvider内部解析结构需要刷新
     */
    public static void repairFileProviders(final Application application,
                                           List<ProviderInfo> providers) {
        try {
            if (!ChaosRuntime.SDCARD_VIRTUAL) {
                return;
            }

            // Besides the virtual-SD switch, the repair runs only when BuildCompat.isR() is true;
            // otherwise providers are left as they are.
            if (!BuildCompat.isR()) {
                return;
            }

            ClassLoader appClassLoader = application.getClassLoader();

            for (ProviderInfo provider : providers) {

                Class componentClass = null;
                try {
                    // The class is loaded without running its static initialiser; a provider whose
                    // class cannot be loaded is skipped.
                    componentClass = Class.forName(provider.name, false, appClassLoader);
                } catch (Throwable e) {
                }

                if (componentClass == null) {
                    continue;
                }

                // Only direct subclasses match; a provider declared as the library FileProvider
                // itself has a different superclass and is not repaired.
                if (componentClass.getSuperclass().equals(FileProvider.class)) {
                    fixExternalRoot(componentClass, provider, application);
                    continue;
                }


                Class androidXFileProviderClass = null;
                try {
                    androidXFileProviderClass = Class.forName("androidx.core.content.FileProvider", false, appClassLoader);
                } catch (Throwable e) {
                }

                if (androidXFileProviderClass != null && componentClass.getSuperclass().equals(androidXFileProviderClass)) {
                    // The AndroidX base class is passed rather than the subclass, so the
                    // reflective lookups run on the base class.
                    fixExternalRoot(androidXFileProviderClass, provider, application);

                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void fixExternalRoot(Class providerClass, ProviderInfo provider, Context ctx) {
        try {
            ReflectUtils reflect = ReflectUtils.on(providerClass);

            // Calling getPathStrategy first makes the provider build and cache the strategy for
            // this authority, so the sCache lookup below can find it.
            reflect.call("getPathStrategy", ctx, provider.authority).get();

            Object sCacheObj = reflect.get("sCache");
            if (sCacheObj == null) return;
            // Only an exact HashMap is handled; a null cache, another map type, or a missing or
            // null entry ends the repair silently.
            if (sCacheObj.getClass() != HashMap.class) return;

            HashMap sCache = (HashMap) sCacheObj;
            if (!sCache.containsKey(provider.authority)) return;

            Object fileProviderPathStrategy = sCache.get(provider.authority);

            if (fileProviderPathStrategy == null) return;

            Field[] fields = fileProviderPathStrategy.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                // The first declared field of exact type HashMap is taken as the roots map of
                // names to File; the loop stops after it whether or not it holds the external root
                // key.
                if (field.getType() == HashMap.class) {
                    HashMap rootsMap = (HashMap) field.get(fileProviderPathStrategy);
                    String externalName = "external_root";
                    if (rootsMap.containsKey(externalName)) {
                        File file = (File) rootsMap.get(externalName);

                        // 仅替换虚拟机SD卡目录
                        if (VirtualDirs.getExternalSdcardDir().getAbsolutePath().equals(file.getAbsolutePath())) {
                            rootsMap.put(externalName, Environment.getExternalStorageDirectory());
                        }
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 针对文件的Intent 将/storage/emulated/0/ 和 /sdcard/ 重定向到虚拟SD卡目录
     */
    public static void redirectIntentData(Intent intent) {
        Uri originUri = intent.getData();
        if (originUri == null) {
            return;
        }
        String originData = originUri.toString();
        if (!ChaosRuntime.SDCARD_VIRTUAL) {
            return;
        }
        String virtualSdcardUriStr = Uri.fromFile(VirtualDirs.getSdcardDir()).toString();

        // One plugin package is excluded from redirection altogether.
        if ("com.tencent.mm".equals(ChaosRuntime.PLUGIN_PACKAGE)) {
            return;
        }

        if (originData.startsWith("file:///storage/emulated/0/")) {
            if (!originData.startsWith(virtualSdcardUriStr)) {
                Uri replaceUri = Uri.parse(virtualSdcardUriStr
                        + "/" + originData.substring(27));
                intent.setData(replaceUri);
            }
        } else if (originData.startsWith("file:///sdcard/")) {
            if (!originData.startsWith(virtualSdcardUriStr)) {
                Uri replaceUri = Uri.parse(virtualSdcardUriStr
                        + "/" + originData.substring(15));
                intent.setData(replaceUri);
            }
        }
    }
}

/*
 * Resolves and caches styled theme attributes of other installed packages, and uses them to tell
 * whether a style describes a floating or dialog-like window. A lazily created singleton maps each
 * package name to that package's Resources plus a per-style cache, all guarded by the instance
 * lock. isDialogStyle reads window attributes through that cache.
 */
package com.welrovex.chaos.helper.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.SparseArray;

import com.welrovex.chaos.core.ChaosCore;

import java.util.HashMap;
import java.util.WeakHashMap;

import ref.com.android.internal.R_Hide;

/**
 *
 * 主题保存以及获取
 */
public class ThemeAttributeCache {
    /**
     * Keys are weakly held, so an entry can disappear once its package-name string is no longer
     * strongly referenced elsewhere; the next lookup then rebuilds it.
     */
    private final WeakHashMap<String, PackageResources> resourcesByPackage = new WeakHashMap<String, PackageResources>();

    public ThemeAttributeCache() {
    }

    private static ThemeAttributeCache instance;

    public static ThemeAttributeCache getInstance() {
        synchronized (ThemeAttributeCache.class) {
            if (instance == null) {
                instance = new ThemeAttributeCache();
            }
            return instance;
        }
    }

    public static boolean isDialogStyle(String packageName, int styleId) {
        TypedArray windowStyle = ThemeAttributeCache.getInstance().getThemedAttributes(
                packageName, styleId, R_Hide.styleable.Window.get());
        // If the package's resources cannot be loaded or the style cannot be read, the style is
        // treated as not a dialog.
        if (windowStyle == null) {
            return false;
        }
        boolean isFloating = windowStyle.getBoolean(R_Hide.styleable.Window_windowIsFloating.get(), false);
        // Below Android R, a style that sets windowSwipeToDismiss and has no windowIsTranslucent
        // value also counts as dialog-like; from R on, only windowIsFloating decides.
        boolean swipeToDismiss = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && !windowStyle.hasValue(R_Hide.styleable.Window_windowIsTranslucent.get())
                && windowStyle.getBoolean(R_Hide.styleable.Window_windowSwipeToDismiss.get(), false);
        return isFloating || swipeToDismiss;
    }


    public TypedArray getThemedAttributes(String packageName, int styleId, int[] attributes) {
        synchronized (this) {
            try {
                PackageResources packageResources = resourcesByPackage.get(packageName);
                if (packageResources == null) { //解析包主题
                    Resources res = ChaosCore.getInstance().getContext().getPackageManager().getResourcesForApplication(packageName);
                    if (res != null) {
                        packageResources = new PackageResources(res);
                        resourcesByPackage.put(packageName, packageResources);
                        // After caching the Resources the method calls itself, re-entering the
                        // same lock and taking the cached branch to build the attributes.
                        return getThemedAttributes(packageName, styleId, attributes);//解析主题信息
                    } else {
                        return null;
                    }
                } else {//获取包主题信息
                    HashMap<int[], TypedArray> themeAttributesByAttributeIdsMap = packageResources.themeAttributes.get(styleId);
                    // The inner map is keyed by the int[] itself, and arrays use identity for
                    // equals and hashCode. Only the same array instance hits the cache, so equal
                    // content in a new array builds a fresh TypedArray.
                    if (themeAttributesByAttributeIdsMap == null || !themeAttributesByAttributeIdsMap.containsKey(attributes)) {
                        themeAttributesByAttributeIdsMap = themeAttributesByAttributeIdsMap != null ? themeAttributesByAttributeIdsMap : new HashMap<int[], TypedArray>();
                        packageResources.themeAttributes.put(styleId, themeAttributesByAttributeIdsMap);
                        Resources.Theme theme = packageResources.resources.newTheme();
                        TypedArray result = theme.obtainStyledAttributes(styleId, attributes);
                        themeAttributesByAttributeIdsMap.put(attributes, result);
                        return result;
                    } else {
                        // The same TypedArray is handed out on every hit, so callers read it
                        // without recycling it.
                        return themeAttributesByAttributeIdsMap.get(attributes);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static final class PackageResources {
        public final SparseArray<HashMap<int[], TypedArray>> themeAttributes = new SparseArray<HashMap<int[], TypedArray>>();
        public final Resources resources;

        public PackageResources(Resources resources) {
            this.resources = resources;
        }
    }
}

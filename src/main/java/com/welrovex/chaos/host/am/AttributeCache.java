/*
 * Caches TypedArray results per package, then per style resource id, then per attribute array.
 * obtainStyledAttributes looks through those three levels and, on a miss, creates a package
 * context through PluginImpl, resolves the attributes and stores the result. One shared instance
 * is set once by init and read by getInstance.
 */
package com.welrovex.chaos.host.am;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.welrovex.chaos.plugin.PluginImpl;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 *  Caches styled attributes per package.
 */
public final class AttributeCache {
    public static final class PackageAttributes {

        public final Context                context;

        /**
         * Maps a style resource id to a map keyed by attribute array; int[] keys use identity, so
         * only the same array instance hits.
         */
        private final SparseArray<HashMap<int[], StyledAttributes>> entries =
                new SparseArray<HashMap<int[], StyledAttributes>>();

        public PackageAttributes(Context context) {
            this.context = context;
        }
    }

    public static final class StyledAttributes {

        public final TypedArray                 attributes;

        /**
         * The context argument is not kept; only the TypedArray is stored.
         */
        public StyledAttributes(Context context, TypedArray attributes) {
            this.attributes = attributes;
        }
    }

    private static AttributeCache instance;

    /**
     * Only the first call creates the instance; later calls are ignored, and getInstance returns
     * null before any call.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new AttributeCache(context);
    }

    public static AttributeCache getInstance() {
        return instance;
    }

    /**
     * WeakHashMap holds its String keys weakly, so a package's entry can be dropped once no other
     * strong reference to that key string remains.
     */
    private final WeakHashMap<String, PackageAttributes> packageCaches
            = new WeakHashMap<String, PackageAttributes>();

    public AttributeCache(Context context) {
    }

    /**
     * Returns the cached entry when package, resId and the same attrs array instance all match;
     * otherwise resolves and caches it. Returns null if the resource is not found. The whole
     * method holds this object's lock.
     */
    public StyledAttributes obtainStyledAttributes(String pkgName, int resId,
                                                   int[] attrs) {
        synchronized (this) {
            HashMap<int[], StyledAttributes> map = null;
            PackageAttributes pkgAttributes = packageCaches.get(pkgName);
            if (pkgAttributes != null) {
                map = pkgAttributes.entries.get(resId);
                if (map != null) {
                    StyledAttributes attributes = map.get(attrs);
                    if (attributes != null) return attributes;
                }
            } else {
                // On a first visit the package context is created and cached before resolving, so
                // later calls reuse it.
                Context packageContext = PluginImpl.get().createPackageContext(pkgName);
                pkgAttributes = new PackageAttributes(packageContext);
                packageCaches.put(pkgName, pkgAttributes);
            }
            // Also covers a known package that has no map for this resId yet.
            if (map == null) {
                map = new HashMap<int[], StyledAttributes>();
                pkgAttributes.entries.put(resId, map);
            }
            try {
                TypedArray array = pkgAttributes.context.obtainStyledAttributes(resId, attrs);
                StyledAttributes attributes = new StyledAttributes(pkgAttributes.context, array);
                map.put(attrs, attributes);
                return attributes;
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }
}

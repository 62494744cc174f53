/*
 * Reads system properties by reflection on the platform SystemProperties class, returning the
 * caller's default whenever the lookup or the call fails.
 */
package com.welrovex.chaos.helper.compat;

import com.welrovex.chaos.helper.utils.ReflectUtils;

public class SystemPropertiesCompat {

    /**
     * Filled lazily by getSystemPropertiesClass without synchronisation, so concurrent first calls
     * may each perform the class lookup.
     */
    private static Class<?> systemPropertiesClass = null;


    public static String getProperty(String key, String def) {
        try {
            return getPropertyReflect(key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    @SuppressWarnings("unchecked")
    private static String getPropertyReflect(String key, String def) throws ClassNotFoundException {
        return (String) ReflectUtils.on(getSystemPropertiesClass())
                .call("get", key, def)
                .get();
    }

    public static int getIntProperty(String key, int def) {
        try {
            // The reflected getInt result is unboxed from Integer; any failure, including a class
            // that cannot be found, is logged and def is returned.
            return ((Integer) ReflectUtils.on(getSystemPropertiesClass())
                    .call("getInt", key, def)
                    .get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static Class getSystemPropertiesClass() throws ClassNotFoundException {
        if (systemPropertiesClass == null) {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        }
        return systemPropertiesClass;
    }
}

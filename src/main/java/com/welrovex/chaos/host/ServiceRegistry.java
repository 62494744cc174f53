package com.welrovex.chaos.host;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The host services of the :hs process, by the simple name of their binder interface.
 */
public class ServiceRegistry {
    private static final Map<String, IBinder> sServices = new HashMap<>();

    public static void addService(String name, IBinder service) {
        synchronized (sServices) {
            sServices.put(name, service);
        }
    }

    public static IBinder getService(String name) {
        synchronized (sServices) {
            return sServices.get(name);
        }
    }
}

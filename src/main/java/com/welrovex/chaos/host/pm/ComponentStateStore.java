/*
 * Persists an enabled state for each component in a private SharedPreferences file, reached
 * through a lazily created singleton. Each component maps to one int key, and components never set
 * read as COMPONENT_ENABLED_STATE_DEFAULT.
 */
package com.welrovex.chaos.host.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welrovex.chaos.core.ChaosCore;

/**
 * 组件状态储存
 */
public class ComponentStateStore {

    private SharedPreferences prefs;
    static ComponentStateStore instance;

    /**
     * Needs ChaosCore's context on first use.
     */
    private ComponentStateStore() {
        prefs = ChaosCore.getInstance().getContext().getSharedPreferences("chaos_components_state", Context.MODE_PRIVATE);

    }

    private String keyOf(ComponentName cn){
        return cn.getPackageName() + "@" + cn.getClassName();
    }

    public static synchronized ComponentStateStore getInstance(){
        if (instance == null) {
            instance = new ComponentStateStore();
        }
        return instance;
    }

    public int getState(ComponentName componentName){
        return prefs.getInt(keyOf(componentName), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    public void setState(ComponentName componentName,int state){
        // apply() writes to disk in the background, but a following getState on this instance
        // already sees the new value.
        prefs.edit().putInt(keyOf(componentName), state).apply();
    }
}

/*
 * Wraps a ComponentName as a hash key. Its equality and hash code come only from that name, so
 * keys built from the same component match whatever token is passed in.
 */
package com.welrovex.chaos.host.notification;

import android.content.ComponentName;
import android.os.IBinder;

public class ComponentKey {
    public ComponentName component;

    public ComponentKey(ComponentName componentName, IBinder token) {
        this.component = componentName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ComponentKey.class != obj.getClass()) {
            return false;
        }
        ComponentKey componentKey = (ComponentKey) obj;
        return this.component.equals(componentKey.component);
    }

    @Override
    public int hashCode() {
        return this.component.hashCode();
    }
}

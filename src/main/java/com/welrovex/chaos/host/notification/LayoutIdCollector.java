/*
 * When constructed, gathers the int values of the public static final fields of the class held in
 * R_Hide.layout.TYPE into a list. create picks Api21LayoutIdCollector on SDK 21 and up and
 * LegacyLayoutIdCollector below that.
 */
package com.welrovex.chaos.host.notification;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import ref.com.android.internal.R_Hide;

public abstract class LayoutIdCollector {

    static final String marker = "c";
    static final String TAG = "LayoutIdCollector";

    private final List<Integer> layoutIds;

    public static LayoutIdCollector create() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new Api21LayoutIdCollector();
        } else {
            return new LegacyLayoutIdCollector();
        }
    }

    LayoutIdCollector() {
        this.layoutIds = new ArrayList<Integer>(10);
        // Runs inside the base constructor, so collection finishes before any subclass constructor
        // body runs.
        this.collectLayoutIds();
    }

    private void collectLayoutIds() {
        Class<?> layoutClass = R_Hide.layout.TYPE;
        Field[] fields = layoutClass.getFields();
        for (Field field : fields) {
            int mods = field.getModifiers();
            if (!Modifier.isStatic(mods) || !Modifier.isFinal(mods)) {
                continue;
            }
            try {
                // Passing null works because only static fields reach this point; a field whose
                // value cannot be read as an int throws and is skipped.
                int id = field.getInt(null);
                this.layoutIds.add(id);
            } catch (Throwable e) {
                //ignoring this one
            }
        }
    }
}

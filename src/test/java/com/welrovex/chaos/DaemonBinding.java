package com.welrovex.chaos;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.welrovex.chaos.plugin.stub.DaemonService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric binds no service by itself: the app's own DaemonService answers the bind that
 * ServiceProxy makes once it has the service fetcher, as the system would.
 */
public class DaemonBinding {
    public static void install(Application app) {
        DaemonService daemon = Robolectric.setupService(DaemonService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class), daemon.onBind(new Intent()));
    }
}

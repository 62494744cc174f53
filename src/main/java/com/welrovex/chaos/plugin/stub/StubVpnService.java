package com.welrovex.chaos.plugin.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StubVpnService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

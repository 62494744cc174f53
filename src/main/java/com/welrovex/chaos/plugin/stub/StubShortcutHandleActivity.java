package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.welrovex.chaos.plugin.account.ActivityManagerProxy;

import java.net.URISyntaxException;

public class StubShortcutHandleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish(); // 直接结束不显示

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        String uri = intent.getStringExtra("_chaos_|_uri_");

        Intent realIntent = null;

        if (uri != null) {
            try {
                realIntent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (realIntent == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            realIntent.setSelector(null);
        }

        // 快捷方式的Intent不携带URI权限授予标志
        realIntent.setFlags(realIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        try {
            ActivityManagerProxy.getInstance().startActivityByIntent(realIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}

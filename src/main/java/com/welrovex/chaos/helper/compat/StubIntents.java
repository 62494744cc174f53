package com.welrovex.chaos.helper.compat;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Process;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.plugin.stub.StubFileProvider;
import com.welrovex.chaos.plugin.stub.StubManifest;

import java.util.Iterator;

public class StubIntents {

    /**
     * The intent for the stub service of slot pid that runs the plugin service. The intent's type
     * is the key under which StubService binds the plugin intent.
     */
    public static Intent createStubServiceIntent(int pid, Intent intent, ServiceInfo info) {
        Intent stub = new Intent();
        stub.setComponent(new ComponentName(ChaosCore.getInstance().getHostPackageName(), StubManifest.getStubService(pid)));
        stub.setType(intent.cloneFilter().toUri(0));
        stub.putExtra("stub.intent", intent);
        stub.putExtra("stub.componentInfo", info);
        stub.putExtra("stub.componentName", new ComponentName(info.packageName, info.name));
        stub.putExtra("stub.userId", ChaosCore.getInstance().getUserId().intValue());
        return stub;
    }

    /**
     * File and content Uris of the plugin are handed out through StubFileProvider.
     */
    public static Uri redirectUri(Uri uri) {
        if (uri == null || "settings".equals(uri.getAuthority())) {
            return uri;
        }
        return StubFileProvider.getFakeAuthor(uri);
    }

    /**
     * The notification settings screen is opened for the host, which owns the notifications.
     */
    public static void replacePackageExtras(Intent intent) {
        String host = ChaosCore.getInstance().getHostPackageName();
        intent.putExtra("android.provider.extra.APP_PACKAGE", host);
        intent.putExtra("app_package", host);
        intent.putExtra("app_uid", Process.myUid());
    }

    public static void restoreExtras(Intent intent, ClassLoader loader) {
        intent.setExtrasClassLoader(loader);
    }

    public static String actionsToString(IntentFilter filter) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> actions = filter.actionsIterator();
        while (actions != null && actions.hasNext()) {
            sb.append(sb.length() > 0 ? "," : "").append(actions.next());
        }
        return sb.toString();
    }
}

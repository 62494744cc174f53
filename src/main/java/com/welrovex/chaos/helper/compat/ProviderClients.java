package com.welrovex.chaos.helper.compat;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class ProviderClients {

    /**
     * Calls method on the provider of uri. A provider that cannot be reached or that fails gives
     * an IllegalAccessException.
     */
    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras, int userId) throws IllegalAccessException {
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
        if (client == null) {
            throw new IllegalAccessException("no provider for " + uri);
        }
        try {
            return client.call(method, arg, extras);
        } catch (Exception e) {
            throw new IllegalAccessException(e.toString());
        } finally {
            client.close();
        }
    }
}

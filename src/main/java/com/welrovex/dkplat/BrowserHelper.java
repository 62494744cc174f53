package com.welrovex.dkplat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserHelper {
    /** Opens the address in another app (a browser); nothing happens when none can. */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

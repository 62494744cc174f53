package com.welrovex.chaos.helper.utils;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.welrovex.chaos.core.ChaosCore;

@TargetApi(Build.VERSION_CODES.M)
public class IconUtils {

    /**
     * A resource icon of the plugin package cannot be loaded by the system under the host, so it
     * is drawn here into a bitmap icon; when it cannot be drawn, the host's icon res stands in.
     */
    public static Icon createProxyIcon(String packageName, Icon icon, int hostIconRes) {
        if (icon.getType() != Icon.TYPE_RESOURCE || !packageName.equals(icon.getResPackage())) {
            return icon;
        }
        Drawable drawable = icon.loadDrawable(ChaosCore.getInstance().getContext());
        if (drawable == null) {
            return Icon.createWithResource(ChaosCore.getInstance().getHostPackageName(), hostIconRes);
        }
        return Icon.createWithBitmap(BitmapUtils.drawableToBitmap(drawable));
    }
}

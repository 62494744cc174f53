package com.welrovex.chaos.helper.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    public static Bitmap toBitmap(Drawable drawable) {
        return BitmapUtils.drawableToBitmap(drawable);
    }
}

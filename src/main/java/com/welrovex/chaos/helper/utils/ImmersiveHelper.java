/*
 * Switches an activity's window to full screen: on newer devices content may extend into a display
 * cutout, and system UI flags hide the status and navigation bars.
 */
package com.welrovex.chaos.helper.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersiveHelper {
    //全屏
    public static void setImmersiveFullscreen(Activity activity) {
        // Any failure, such as requestWindowFeature being called after content is already set, is
        // printed and swallowed, and the flag step is then skipped too.
        try {
            int version = Build.VERSION.SDK_INT;
            if (version >= Build.VERSION_CODES.P) {
                // 适应刘海屏
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }

            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() | flag);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

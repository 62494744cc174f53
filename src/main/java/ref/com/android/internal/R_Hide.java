/*
 * Holds handles into com.android.internal.R: its layout class, loaded with no member handles, and
 * styleable entries for the View and Window attribute arrays with their index ints.
 */
package ref.com.android.internal;

import ref.RefClass;
import ref.RefFieldStatic;
import ref.RefFieldStaticInt;

public class R_Hide {
    public static Class<?> TYPE = RefClass.load(R_Hide.class, "com.android.internal.R");

    public static class layout {
        public static Class<?> TYPE = RefClass.load(layout.class, "com.android.internal.R$layout");
    }

    public static class styleable {
        public static Class<?> TYPE = RefClass.load(styleable.class, "com.android.internal.R$styleable");
        /**
         * View and Window are int arrays of attribute ids, and each View_ or Window_ int below is
         * an index into the matching array.
         */
        public static RefFieldStatic<int[]> View;
        public static RefFieldStaticInt View_background;
        public static RefFieldStatic<int[]> Window;
        public static RefFieldStaticInt Window_windowBackground;
        public static RefFieldStaticInt Window_windowDisablePreview;
        public static RefFieldStaticInt Window_windowFullscreen;
        public static RefFieldStaticInt Window_windowIsFloating;
        public static RefFieldStaticInt Window_windowIsTranslucent;
        public static RefFieldStaticInt Window_windowSwipeToDismiss;
    }
}

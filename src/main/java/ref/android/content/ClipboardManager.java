/*
 * Holds a handle for the static sService field of android.content.ClipboardManager, typed as a
 * plain Object.
 */
package ref.android.content;

import ref.RefClass;
import ref.RefFieldStatic;

public class ClipboardManager {
    public static Class<?> TYPE = RefClass.load(ClipboardManager.class, "android.content.ClipboardManager");
    public static RefFieldStatic<Object> sService;
}

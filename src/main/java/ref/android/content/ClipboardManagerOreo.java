/*
 * Also targets android.content.ClipboardManager, but uses the instance field mService rather than
 * the static sService declared by the ClipboardManager holder in this package.
 */
package ref.android.content;

import ref.RefClass;
import ref.RefField;

public class ClipboardManagerOreo {
    public static Class<?> TYPE = RefClass.load(ClipboardManagerOreo.class, "android.content.ClipboardManager");
    public static RefField<Object> mService;
}

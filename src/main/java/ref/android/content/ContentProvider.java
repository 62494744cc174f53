/*
 * Holds a handle for getIContentProvider on android.content.ContentProvider, which returns the
 * provider as an IInterface.
 */
package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefMethod;

public class ContentProvider {
    public static Class<?> TYPE = RefClass.load(ContentProvider.class, "android.content.ContentProvider");
    public static RefMethod<IInterface> getIContentProvider;
}

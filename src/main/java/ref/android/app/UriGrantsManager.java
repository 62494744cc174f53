/*
 * Mirrors UriGrantsManager's static IUriGrantsManagerSingleton field and getService method; both
 * stay null where the class is missing.
 */
package ref.android.app;

import android.os.IInterface;

import ref.RefClass;
import ref.RefFieldStatic;
import ref.RefMethodStatic;

public class UriGrantsManager {
    public static Class<?> TYPE = RefClass.load(UriGrantsManager.class, "android.app.UriGrantsManager");
    public static RefFieldStatic<Object> IUriGrantsManagerSingleton;
    public static RefMethodStatic<IInterface> getService;
}

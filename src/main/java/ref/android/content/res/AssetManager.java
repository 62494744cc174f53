/*
 * Holds handles for android.content.res.AssetManager: its constructor, typed to return the real
 * AssetManager, and addAssetPath, which takes a path String and returns an Integer.
 */
package ref.android.content.res;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class AssetManager {
    public static Class<?> TYPE = RefClass.load(AssetManager.class, "android.content.res.AssetManager");
    public static RefConstructor<android.content.res.AssetManager> ctor;
    @MethodParams({String.class}) public static RefMethod<Integer> addAssetPath;
}

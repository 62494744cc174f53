/*
 * Holds a handle for the mInstance field of android.util.Singleton, typed as Object.
 */
package ref.android.util;

import ref.RefClass;
import ref.RefField;

public class Singleton {
    public static Class<?> TYPE = RefClass.load(Singleton.class, "android.util.Singleton");
    public static RefField<Object> mInstance;
}

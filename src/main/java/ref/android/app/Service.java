/*
 * Binds Service.attach by name alone, so the first declared method with that name is used.
 */
package ref.android.app;

import ref.RefClass;
import ref.RefMethod;

public class Service {
    public static Class<?> TYPE = RefClass.load(Service.class, "android.app.Service");
    public static RefMethod<Void> attach;
}

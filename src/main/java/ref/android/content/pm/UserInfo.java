/*
 * Holds a constructor handle for android.content.pm.UserInfo that takes an int, a String and an
 * int.
 */
package ref.android.content.pm;

import ref.MethodParams;
import ref.RefClass;
import ref.RefConstructor;

public class UserInfo {
    public static Class<?> TYPE = RefClass.load(UserInfo.class, "android.content.pm.UserInfo");
    @MethodParams({int.class, String.class, int.class}) public static RefConstructor<Object> ctor;
}

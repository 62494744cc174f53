/*
 * Holds a constructor handle for com.android.internal.infra.AndroidFuture, declared without
 * parameter types.
 */
package ref.com.android.internal.infra;

import ref.RefClass;
import ref.RefConstructor;

public class AndroidFuture {
    public static Class<?> TYPE = RefClass.load(AndroidFuture.class, "com.android.internal.infra.AndroidFuture");
    public static RefConstructor<Object> ctor;
}

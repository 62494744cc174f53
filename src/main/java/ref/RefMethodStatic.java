/*
 * Static counterpart of RefMethod: it uses the same name-and-types lookup, and both invoke forms
 * pass a null receiver.
 */
package ref;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefMethodStatic<T> {
    private final Method method;

    public RefMethodStatic(Class<?> target, Field mirror) throws Exception {
        method = RefMethod.find(target, mirror.getName(), RefClass.paramTypes(mirror));
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        // Returns null on any failure, including when the method itself throws. A void method also
        // gives null, so null alone does not mean failure.
        try {
            return (T) method.invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }

    /** As invoke, but the target's own exception is let out. */
    @SuppressWarnings("unchecked")
    public T invokeWithException(Object... args) throws Throwable {
        try {
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}

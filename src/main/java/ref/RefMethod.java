/*
 * Wraps one method found on the target class or a superclass. invoke turns every failure into
 * null, while invokeWithException unwraps the target's own exception so the caller sees it.
 */
package ref;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefMethod<T> {
    private final Method method;

    public RefMethod(Class<?> target, Field mirror) throws Exception {
        method = find(target, mirror.getName(), RefClass.paramTypes(mirror));
    }

    /** By name and declared parameter types; without declared types, the only method of that name. */
    static Method find(Class<?> target, String name, Class<?>[] types) throws NoSuchMethodException {
        // Walks up from the target through its superclasses, so an inherited method is found on
        // the class that declares it.
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            if (types != null) {
                try {
                    Method m = c.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                    // With declared types only an exact match counts. On a miss the search moves
                    // to the superclass and does not fall back to matching by name.
                    continue;
                }
            }
            // Without declared types the first declared method with that name is taken.
            // getDeclaredMethods has no fixed order, so an overloaded name needs MethodParams to
            // be chosen reliably.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (Exception e) {
            return null;
        }
    }

    /** As invoke, but the target's own exception is let out. */
    @SuppressWarnings("unchecked")
    public T invokeWithException(Object receiver, Object... args) throws Throwable {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // Access and argument errors are not wrapped and pass out as they are.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    public Class<?>[] paramList() {
        return method.getParameterTypes();
    }
}

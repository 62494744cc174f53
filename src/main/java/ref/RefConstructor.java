/*
 * Wraps one constructor of the target class: the one matching the mirror field's declared
 * parameter types, or the no-argument one when none are declared.
 */
package ref;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class RefConstructor<T> {
    private final Constructor<?> ctor;

    public RefConstructor(Class<?> target, Field mirror) throws Exception {
        Class<?>[] types = RefClass.paramTypes(mirror);
        ctor = types != null ? target.getDeclaredConstructor(types) : target.getDeclaredConstructor();
        ctor.setAccessible(true);
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) ctor.newInstance(args);
        } catch (Exception e) {
            return null;
        }
    }
}

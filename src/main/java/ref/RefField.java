/*
 * Reads and writes one instance field, found by the mirror field's own name on the target class or
 * a superclass. Failures give null on get and false on set instead of throwing.
 */
package ref;

import java.lang.reflect.Field;

public class RefField<T> {
    private final Field field;

    public RefField(Class<?> target, Field mirror) throws NoSuchFieldException {
        field = RefClass.findField(target, mirror.getName());
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            return (T) field.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean set(Object obj, T value) {
        try {
            field.set(obj, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Class<?> type() {
        return field.getType();
    }
}

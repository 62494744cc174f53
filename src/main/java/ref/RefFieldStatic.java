/*
 * Static counterpart of RefField: get and set pass a null receiver. A failed get returns null and
 * a failed set is dropped without any signal.
 */
package ref;

import java.lang.reflect.Field;

public class RefFieldStatic<T> {
    private final Field field;

    public RefFieldStatic(Class<?> target, Field mirror) throws NoSuchFieldException {
        field = RefClass.findField(target, mirror.getName());
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (Exception ignored) {
        }
    }

    public Class<?> type() {
        return field.getType();
    }
}

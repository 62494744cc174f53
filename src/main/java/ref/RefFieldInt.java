/*
 * Int counterpart of RefField that uses getInt and setInt, so no boxing is needed. A failed read
 * returns 0, the same as a stored zero, and a failed write is dropped.
 */
package ref;

import java.lang.reflect.Field;

public class RefFieldInt {
    private final Field field;

    public RefFieldInt(Class<?> target, Field mirror) throws NoSuchFieldException {
        field = RefClass.findField(target, mirror.getName());
    }

    public int get(Object obj) {
        try {
            return field.getInt(obj);
        } catch (Exception e) {
            return 0;
        }
    }

    public void set(Object obj, int value) {
        try {
            field.setInt(obj, value);
        } catch (Exception ignored) {
        }
    }
}

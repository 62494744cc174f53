/*
 * Static int field accessor, for example a handler message constant. get returns 0 when access
 * fails, and set ignores failures.
 */
package ref;

import java.lang.reflect.Field;

public class RefFieldStaticInt {
    private final Field field;

    public RefFieldStaticInt(Class<?> target, Field mirror) throws NoSuchFieldException {
        field = RefClass.findField(target, mirror.getName());
    }

    public int get() {
        try {
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public void set(int value) {
        try {
            field.setInt(null, value);
        } catch (Exception ignored) {
        }
    }
}

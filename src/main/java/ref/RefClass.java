package ref;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Binds a mirror class to the framework class it names: every public static field of a Ref*
 * type is filled, by its own name, with the member of the target class. A member that the
 * running API level lacks leaves its field null; loading a mirror never throws.
 */
public final class RefClass {

    private RefClass() {
    }

    public static Class<?> load(Class<?> mirror, String className) {
        try {
            return load(mirror, Class.forName(className, false, RefClass.class.getClassLoader()));
        } catch (Throwable e) {
            return null;
        }
    }

    public static Class<?> load(Class<?> mirror, Class<?> target) {
        if (target == null) {
            return null;
        }
        for (Field field : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object member = bind(field.getType(), target, field);
                if (member != null) {
                    field.setAccessible(true);
                    field.set(null, member);
                }
            } catch (Throwable ignored) {
                // member absent at this API level: the field stays null
            }
        }
        return target;
    }

    private static Object bind(Class<?> type, Class<?> target, Field field) throws Exception {
        if (type == RefField.class) return new RefField<>(target, field);
        if (type == RefFieldStatic.class) return new RefFieldStatic<>(target, field);
        if (type == RefFieldInt.class) return new RefFieldInt(target, field);
        if (type == RefFieldStaticInt.class) return new RefFieldStaticInt(target, field);
        if (type == RefMethod.class) return new RefMethod<>(target, field);
        if (type == RefMethodStatic.class) return new RefMethodStatic<>(target, field);
        if (type == RefConstructor.class) return new RefConstructor<>(target, field);
        return null;
    }

    /** The parameter types that a mirror field declares with {@link MethodParams} or {@link MethodReflectParams}. */
    static Class<?>[] paramTypes(Field field) throws ClassNotFoundException {
        MethodParams params = field.getAnnotation(MethodParams.class);
        if (params != null) {
            return params.value();
        }
        MethodReflectParams names = field.getAnnotation(MethodReflectParams.class);
        if (names == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[names.value().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = classOf(names.value()[i]);
        }
        return types;
    }

    private static Class<?> classOf(String name) throws ClassNotFoundException {
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            default: return Class.forName(name, false, RefClass.class.getClassLoader());
        }
    }

    public static Field findField(Class<?> target, String name) throws NoSuchFieldException {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}

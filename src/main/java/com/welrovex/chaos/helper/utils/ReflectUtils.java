/*
 * Wraps a target and its class so that fields can be read and written, and methods called, by
 * name. call() returns a new wrapper around the result, typed with the method's declared return
 * type, which lets calls be chained. Method lookup checks each class from the wrapped type up to
 * Object. It takes the first declared method whose name matches and whose parameters accept the
 * arguments, judged by count and by instance check.
 */
package com.welrovex.chaos.helper.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ref.RefClass;

/**
 * Reflection on one object, or on a class's static members when built from a Class. Fields and
 * methods are looked up through the superclasses, private ones included. Failures are thrown as
 * RuntimeExceptions.
 */
public class ReflectUtils {
    /**
     * Null when a Class was wrapped, so field and method access act on static members.
     */
    private final Object object;
    private final Class<?> type;

    private ReflectUtils(Object object, Class<?> type) {
        this.object = object;
        this.type = type;
    }

    public static ReflectUtils on(Object object) {
        // A Class argument wraps its static members; any other object wraps itself under its
        // runtime class, and a null object throws NullPointerException here.
        return object instanceof Class ? new ReflectUtils(null, (Class<?>) object)
                : new ReflectUtils(object, object.getClass());
    }

    /** The wrapped object (a call's result after call()). */
    public Object get() {
        return object;
    }

    public Object get(String name) {
        try {
            return field(type, name).get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public ReflectUtils set(String name, Object value) {
        try {
            field(type, name).set(object, value);
            return this;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the method that takes these arguments; the result is wrapped for get(). */
    public ReflectUtils call(String name, Object... args) {
        // Subclass methods are checked before superclass ones. Within one class the order of
        // getDeclaredMethods is unspecified, so two overloads that both accept the arguments may
        // resolve either way.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        // The wrapper keeps the declared return type, not the runtime type. A void
                        // method gives void.class with a null object, and a null result makes
                        // later calls on the wrapper static calls on that type.
                        return new ReflectUtils(m.invoke(object, args), m.getReturnType());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException(new NoSuchMethodException(type.getName() + "." + name));
    }

    public Object callWithArgs(String name, Object... args) {
        return call(name, args).get();
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Null fits only a reference parameter. Other arguments are tested against the boxed
            // parameter type, since invoke receives them boxed; an int parameter accepts Integer 5
            // but not Long 5L, because no widening is tried.
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        // char is the only primitive parameter type left at this point.
        return Character.class;
    }

    private static Field field(Class<?> type, String name) {
        try {
            return RefClass.findField(type, name);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}

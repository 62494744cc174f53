/*
 * Replaces null entries with zero or false of the matching primitive type, so that an argument
 * array can be passed to reflective calls that take primitive parameters.
 */
package com.welrovex.chaos.helper.utils;

public class PrimitiveDefaults {

    /**
     * Works in place on paramsValues, which must be at least as long as paramsTypes; non-null
     * values and reference-type slots are left untouched. For example, types {int, String,
     * boolean} with values {null, null, null} become {0, null, false}.
     */
    public static void fillPrimitiveDefaults(Class<?>[] paramsTypes, Object[] paramsValues) {
        for (int i = 0; i < paramsTypes.length; i++) {
            if (paramsTypes[i] == int.class) {
                if (paramsValues[i] == null) {
                    // Values are stored boxed, so Method.invoke can unbox them instead of failing
                    // on null.
                    paramsValues[i] = 0;
                }
            } else if (paramsTypes[i] == boolean.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = false;
                }
            } else if (paramsTypes[i] == long.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = 0L;
                }
            } else if (paramsTypes[i] == short.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = (short)0;
                }
            } else if (paramsTypes[i] == double.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = 0.0;
                }
            } else if (paramsTypes[i] == float.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = 0.0f;
                }
            } else if (paramsTypes[i] == byte.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = (byte)0;
                }
            } else if (paramsTypes[i] == char.class) {
                if (paramsValues[i] == null) {
                    paramsValues[i] = (char)0;
                }
            }
        }
    }
}

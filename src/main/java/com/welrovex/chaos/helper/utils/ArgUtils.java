package com.welrovex.chaos.helper.utils;

/** Searches of a hooked call's argument array. An index is -1 when nothing matches. */
public class ArgUtils {

    public static int indexOfType(Object[] args, Class<?> type) {
        return indexOfType(args, type, 0);
    }

    /** The first argument from index start on that is an instance of type. */
    public static int indexOfType(Object[] args, Class<?> type, int start) {
        if (args != null && type != null) {
            for (int i = start; i < args.length; i++) {
                if (type.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFirst(Object[] args, Class<T> type) {
        int index = indexOfType(args, type, 0);
        return index < 0 ? null : (T) args[index];
    }
}

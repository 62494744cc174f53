/*
 * Holds a handle for the static os field of libcore.io.Libcore.
 */
package ref.libcore.io;

import ref.RefClass;
import ref.RefFieldStatic;

public class Libcore {
    public static Class<?> TYPE = RefClass.load(Libcore.class, "libcore.io.Libcore");
    public static RefFieldStatic<Object> os;
}

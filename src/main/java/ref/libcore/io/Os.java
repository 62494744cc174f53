/*
 * Loads only the class libcore.io.Os, with no member handles.
 */
package ref.libcore.io;

import ref.RefClass;

public class Os {
    public static Class<?> TYPE = RefClass.load(Os.class, "libcore.io.Os");
}

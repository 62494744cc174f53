/*
 * Holds a handle for the os field of libcore.io.ForwardingOs, typed as Object.
 */
package ref.libcore.io;

import ref.RefClass;
import ref.RefField;

public class ForwardingOs {
    public static Class<?> TYPE = RefClass.load(ForwardingOs.class, "libcore.io.ForwardingOs");
    public static RefField<Object> os;
}

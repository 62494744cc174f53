/*
 * Declares collectCertificates on android.content.pm.PackageParser as a static method whose second
 * parameter is a boolean, not the int used by PackageParserNougat.
 */
package ref.android.content.pm;

import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class PackageParserP {
    public static Class<?> TYPE = RefClass.load(PackageParserP.class, "android.content.pm.PackageParser");
    @MethodReflectParams({"android.content.pm.PackageParser$Package", "boolean"}) public static RefMethodStatic<Void> collectCertificates;
}

/*
 * Declares collectCertificates on android.content.pm.PackageParser as a static method taking a
 * PackageParser$Package and an int, where the PackageParser holder uses an instance RefMethod.
 */
package ref.android.content.pm;

import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefMethodStatic;

public class PackageParserNougat {
    public static Class<?> TYPE = RefClass.load(PackageParserNougat.class, "android.content.pm.PackageParser");
    @MethodReflectParams({"android.content.pm.PackageParser$Package", "int"}) public static RefMethodStatic<Void> collectCertificates;
}

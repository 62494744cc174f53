/*
 * Holds PackageParser handles whose parsePackage takes only a File and an int, dropping the String
 * and DisplayMetrics of the PackageParser holder, and whose constructor handle lists no parameter
 * types.
 */
package ref.android.content.pm;

import java.io.File;

import ref.MethodParams;
import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class PackageParserLollipop {
    public static Class<?> TYPE = RefClass.load(PackageParserLollipop.class, "android.content.pm.PackageParser");
    public static RefConstructor<Object> ctor;
    @MethodReflectParams({"android.content.pm.PackageParser$Package", "int"}) public static RefMethod<Void> collectCertificates;
    @MethodParams({File.class, int.class}) public static RefMethod<Object> parsePackage;
}

/*
 * Declares the same three PackageParser handles, with the same signatures, as PackageParser and
 * PackageParserJellyBean: a String constructor, collectCertificates on a PackageParser$Package and
 * an int, and parsePackage on File, String, DisplayMetrics and int.
 */
package ref.android.content.pm;

import android.util.DisplayMetrics;
import java.io.File;

import ref.MethodParams;
import ref.MethodReflectParams;
import ref.RefClass;
import ref.RefConstructor;
import ref.RefMethod;

public class PackageParserJellyBean17 {
    public static Class<?> TYPE = RefClass.load(PackageParserJellyBean17.class, "android.content.pm.PackageParser");
    @MethodParams({String.class}) public static RefConstructor<Object> ctor;
    @MethodReflectParams({"android.content.pm.PackageParser$Package", "int"}) public static RefMethod<Void> collectCertificates;
    @MethodParams({File.class, String.class, DisplayMetrics.class, int.class}) public static RefMethod<Object> parsePackage;
}

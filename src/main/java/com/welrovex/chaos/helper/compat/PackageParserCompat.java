/*
 * Picks which reflected package-parser binding to use, by the platform level read once into
 * sdkInt, for three jobs: creating a parser, parsing an archive and collecting its signing
 * certificates. Each method walks the same descending chain of API thresholds and calls the first
 * matching binding, so newer levels without their own branch reuse the nearest older one. A parser
 * from newPackageParser is passed to parsePackage, whose result can then be given as pkg to
 * collectCertificates; reflection failures surface as Throwable from the invoking methods.
 */
package com.welrovex.chaos.helper.compat;

import android.os.Build;
import android.util.DisplayMetrics;

import com.welrovex.chaos.core.ChaosRuntime;

import java.io.File;

import ref.android.content.pm.PackageParser;
import ref.android.content.pm.PackageParserJellyBean;
import ref.android.content.pm.PackageParserJellyBean17;
import ref.android.content.pm.PackageParserLollipop;
import ref.android.content.pm.PackageParserLollipop22;
import ref.android.content.pm.PackageParserMarshmallow;
import ref.android.content.pm.PackageParserNougat;
import ref.android.content.pm.PackageParserP;

public class PackageParserCompat {
    /**
     * Captured once at class initialisation, so all three methods agree on the branch for the life
     * of the process.
     */
    private static final int sdkInt = ChaosRuntime.SDK_INT;

    /**
     * Dispatches on sdkInt; from Nougat upward the parser instance is not passed at all, and from
     * API 28 (or an API 27 preview) the flags are ignored and a fixed true is passed instead.
     */
    public static void collectCertificates(Object pkgParser, Object pkg, int flags) throws Throwable {
        // API 28+, or an API 27 preview build
        if (sdkInt >= Build.VERSION_CODES.P || (sdkInt == Build.VERSION_CODES.O_MR1 && ChaosRuntime.PREVIEW_SDK_INT > 0)) {
            PackageParserP.collectCertificates.invokeWithException(pkg, true);
        } else if (sdkInt >= Build.VERSION_CODES.N) {
            PackageParserNougat.collectCertificates.invokeWithException(pkg, flags);
        } else if (sdkInt >= Build.VERSION_CODES.M) {
            PackageParserMarshmallow.collectCertificates.invokeWithException(pkgParser, pkg, flags);
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            PackageParserLollipop22.collectCertificates.invokeWithException(pkgParser, pkg, flags);
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            PackageParserLollipop.collectCertificates.invokeWithException(pkgParser, pkg, flags);
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PackageParserJellyBean17.collectCertificates.invokeWithException(pkgParser, pkg, flags);
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            PackageParserJellyBean.collectCertificates.invokeWithException(pkgParser, pkg, flags);
        } else {
            PackageParser.collectCertificates.invoke(pkgParser, pkg, flags);
        }
    }

    /**
     * Only levels below Lollipop use the archive path, passing it to the parser constructor; from
     * Lollipop upward source is ignored and a no-argument constructor is used, so API 30, for
     * example, falls into the Marshmallow branch.
     */
    public static Object newPackageParser(File source) {
        if (sdkInt >= Build.VERSION_CODES.M) {
            return PackageParserMarshmallow.ctor.newInstance();
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return PackageParserLollipop22.ctor.newInstance();
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            return PackageParserLollipop.ctor.newInstance();
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return PackageParserJellyBean17.ctor.newInstance(source.getAbsolutePath());
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            return PackageParserJellyBean.ctor.newInstance(source.getAbsolutePath());
        } else {
            return PackageParser.ctor.newInstance(source.getAbsolutePath());
        }
    }

    /**
     * Below Lollipop the older five-argument form is used, with null in the third slot and a fresh
     * default DisplayMetrics; newer levels take just the file and flags.
     */
    public static Object parsePackage(Object pkgParser, File pkgFile, int flags) throws Throwable {
        if (sdkInt >= Build.VERSION_CODES.M) {
            return PackageParserMarshmallow.parsePackage.invokeWithException(pkgParser, pkgFile, flags);
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return PackageParserLollipop22.parsePackage.invokeWithException(pkgParser, pkgFile, flags);
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            return PackageParserLollipop.parsePackage.invokeWithException(pkgParser, pkgFile, flags);
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return PackageParserJellyBean17.parsePackage.invokeWithException(pkgParser, pkgFile, null, new DisplayMetrics(), flags);
        } else if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            return PackageParserJellyBean.parsePackage.invokeWithException(pkgParser, pkgFile, null, new DisplayMetrics(), flags);
        } else {
            return PackageParser.parsePackage.invokeWithException(pkgParser, pkgFile, null, new DisplayMetrics(), flags);
        }
    }
}

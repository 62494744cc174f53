/*
 * Lays out and hands out the on-disk tree that virtualised packages use inside the host app's data
 * directory. Under virtual/data sit user and user_de trees keyed by user "0", plus app, whose
 * system subfolder keeps ini lists and whose per-package folders keep each package's apk, info and
 * signature files. The static block resolves the fixed roots once from ChaosCore's context, and
 * several getters recreate their folder if it has gone missing. Matching paths under the 32-bit
 * and 64-bit stub packages' sibling data directories are only computed and never created here.
 */
package com.welrovex.chaos.constants;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.core.ChaosRuntime;
import com.welrovex.chaos.helper.utils.FileUtils;
import com.welrovex.chaos.plugin.stub.StubManifest;

import java.io.File;

import ref.RefField;
import ref.android.content.pm.ApplicationInfoN;

@SuppressWarnings("all")
public class VirtualDirs {


	private static final File virtualDir;
	private static final File dataDir;
	/**
	 * Not final because resetSdcardDir swaps it from the /sdcard path set in the static block to
	 * the VirtualSdcard folder under external files.
	 */
	private static File sdcardDir;
	private static final File externalFilesDir;

	private static final File userDir;
	private static final File userDeDir;

	private static File stub64UserDir, stub32UserDir;
	private static File stub64UserDeDir, stub32UserDeDir;

	private static File stub64Dir, stub32Dir;
	private static File stub64DataDir, stub32DataDir;

	static {
		// Runs on first use of the class, so ChaosCore must already hold a context. The roots are
		// built parent first, since dataDir is made from virtualDir and userDir and userDeDir from
		// dataDir.
		Context context = ChaosCore.getInstance().getContext();
		externalFilesDir = context.getExternalFilesDir("");
		File appDataDir = new File(context.getApplicationInfo().dataDir);
		{
			File virtualSubDir = new File(appDataDir, "virtual");
			mkdirsIfMissing(virtualSubDir);
			virtualDir = virtualSubDir;
		}
		{
			File sdcardSubDir = new File("/sdcard/dk_sdcard/" + ChaosCore.getInstance().getHostPackageName());
			mkdirsIfMissing(sdcardSubDir);
			sdcardDir = sdcardSubDir;
		}
		{
			File dataSubDir = new File(virtualDir, "data");
			mkdirsIfMissing(dataSubDir);
			dataDir = dataSubDir;
		}
		{
			File file = new File(dataDir, "user");
			mkdirsIfMissing(file);
			userDir = file;
		}
		{
			File file = new File(dataDir, "user_de");
			mkdirsIfMissing(file);
			userDeDir = file;
		}
		{
			// Add 64bit support
			stub64Dir = new File(new File(appDataDir.getParent() + "/" + StubManifest.STUB_64BIT_SUPPORT_PKG), "virtual");
			// appDataDir's parent plus the stub package name gives a sibling of the host's data
			// directory. Under it, the same virtual/data/user and user_de shape as the host tree
			// is built as paths only.
			stub64DataDir = new File(stub64Dir, "data");
			stub64UserDir = new File(stub64DataDir, "user");
			stub64UserDeDir = new File(stub64DataDir, "user_de");
		}
		{
			// Add 32bit support
			stub32Dir = new File(new File(appDataDir.getParent() + "/" + StubManifest.STUB_32BIT_SUPPORT_PKG), "virtual");
			stub32DataDir = new File(stub32Dir, "data");
			stub32UserDir = new File(stub32DataDir, "user");
			stub32UserDeDir = new File(stub32DataDir, "user_de");
		}
	}

	/**
	 * Only the path is built: getSystemDir makes the system folder exist, but the ini file itself
	 * is left for the caller to create.
	 */
	public static File getAccountListFile() {
		return new File(getSystemDir(), "account-list.ini");
	}

	public static File getAccountVisibilityListFile() {
		return new File(getSystemDir(), "account-visibility-list.ini");
	}

	public static File getUidListFile() {
		return new File(getSystemDir(), "uid-list.ini");
	}

	public static File getUidListBackupFile() {
		return new File(getSystemDir(), "uid-list.ini.bak");
	}

	public static File getSyncDir() {
		File file = new File(getSystemDir(), "sync");
		mkdirsIfMissing(file);
		return file;
	}

	public static File getJobListFile() {
		return new File(getSystemDir(), "job-list.ini");
	}

	/**
	 * Each call goes through getAppDir and creates app and system with mkdirs, parents included,
	 * so a tree deleted at run time comes back on the next lookup.
	 */
	public static File getSystemDir() {
		File file = new File(getAppDir(), "system");
		mkdirsIfMissing(file);
		return file;
	}

	public static File getAppDir() {
		File file = new File(getDataDir(), "app");
		mkdirsIfMissing(file);
		return file;
	}

	/**
	 * A null packageName makes the File constructor throw NullPointerException before any folder
	 * is made.
	 */
	public static File getPackageDir(String packageName) {
		File file = new File(getAppDir(), packageName);
		mkdirsIfMissing(file);
		return file;
	}

	public static File getDataDir() {
		return dataDir;
	}

	public static File getVirtualDir() {
		return virtualDir;
	}

	/**
	 * The user id is fixed at "0"; unlike getPackageDir, this neither checks nor creates the
	 * folder.
	 */
	public static File getUserPackageDir(String pkg) {
		return new File(getUserZeroDir(), pkg);
	}

	public static File getStub32UserPackageDir(String pkg) {
		return new File(getStub32UserZeroDir(), pkg);
	}

	public static File getStub64UserPackageDir(String pkg) {
		return new File(getStub64UserZeroDir(), pkg);
	}

	public static File getUserDeZeroDir() {
		return new File(userDeDir, "0");
	}

	public static File getStub32UserDeZeroDir() {
		return new File(stub32UserDeDir, "0");
	}

	public static File getStub64UserDeZeroDir() {
		return new File(stub64UserDeDir, "0");
	}

	/**
	 * Creates <user_de>/0/<pkg>, whereas the 32-bit and 64-bit variants below only return the
	 * path.
	 */
	public static File getUserDeSubdir(String pkg) {
		File file = new File(getUserDeZeroDir(), pkg);
		mkdirsIfMissing(file);
		return file;
	}

	public static File getStub32UserDeSubdir(String pkg) {
		return new File(getStub32UserDeZeroDir(), pkg);
	}

	public static File getStub64UserDeSubdir(String pkg) {
		return new File(getStub64UserDeZeroDir(), pkg);
	}

	public static File getUserDir() {
		return userDir;
	}

	public static File getUserZeroDir() {
		return new File(userDir, "0");
	}

	public static File getStub32UserZeroDir() {
		return new File(stub32UserDir, "0");
	}

	public static File getStub64UserZeroDir() {
		return new File(stub64UserDir, "0");
	}

	public static File getExternalSdcardDir() {
		File file = new File(externalFilesDir, "VirtualSdcard");
		mkdirsIfMissing(file);
		return file;
	}

	public static File getExternalSdcardSubdir(String pkg) {
		File file = new File(new File(externalFilesDir, "ExternalSdcard"), pkg);
		mkdirsIfMissing(file);
		return file;
	}

	public static File getExternalFilesDir() {
		return externalFilesDir;
	}

	/**
	 * After this call, getSdcardDir returns the VirtualSdcard folder under external files instead
	 * of the /sdcard path, and that folder is created at once.
	 */
	public static void resetSdcardDir() {
		sdcardDir = getExternalSdcardDir();
	}

	public static File getSdcardDir() {
		mkdirsIfMissing(sdcardDir);
		return sdcardDir;
	}

	public static File getPackagesListFile() {
		return new File(getSystemDir(), "packages.ini");
	}

	public static File getPackageInfoFile(String pkg) {
		return new File(getPackageDir(pkg), "package.ini");
	}

	public static File getBaseApkFile(String pkg) {
		return new File(getPackageDir(pkg), "base.apk");
	}

	public static File getUserPackageLibDir(String packageName) {
		return new File(getUserPackageDir(packageName), "lib");
	}

	public static File getStub32UserPackageLibDir(String packageName) {
		return new File(getStub32UserPackageDir(packageName), "lib");
	}

	public static File getStub64UserPackageLibDir(String packageName) {
		return new File(getStub64UserPackageDir(packageName), "lib");
	}

	/**
	 * Makes cache, files, databases and shared_prefs under the given app's dataDir. When the
	 * reflective handle exists, it also makes the device-encrypted data folder. Folders already
	 * present are left alone.
	 */
	public static void createAppDataDirs(ApplicationInfo applicationInfo) {
		{
			File cacheDir = new File(applicationInfo.dataDir, "cache");
			mkdirsIfMissing(cacheDir);
		}
		{
			File filesDir = new File(applicationInfo.dataDir, "files");
			mkdirsIfMissing(filesDir);
		}
		{
			File databasesDir = new File(applicationInfo.dataDir, "databases");
			mkdirsIfMissing(databasesDir);
		}
		{
			File sharedPrefsDir = new File(applicationInfo.dataDir, "shared_prefs");
			mkdirsIfMissing(sharedPrefsDir);
		}
		RefField<String> deviceEncryptedDataDir = ApplicationInfoN.deviceEncryptedDataDir;
		if (deviceEncryptedDataDir != null) {
			String dir = deviceEncryptedDataDir.get(applicationInfo);
			File deDataDir = new File(dir);
			mkdirsIfMissing(deDataDir);
		}
	}

	/**
	 * 赋予万物自由，ヘ(￣ω￣ヘ)
	 */
	public static void makeDirsAccessible() {
		// 0777 grants read, write and execute to owner, group and others. All four calls share one
		// try, so the first exception skips the remaining folders and is only printed.
		if (ChaosRuntime.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				FileUtils.changeMode(virtualDir.getAbsolutePath(), 0777);
				FileUtils.changeMode(dataDir.getAbsolutePath(), 0777);
				FileUtils.changeMode(getAppDir().getAbsolutePath(), 0777);
				FileUtils.changeMode(getUserDir().getAbsolutePath(), 0777);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 赋予万物自由，ヘ(￣ω￣ヘ)
	 */
	public static void makeDirAccessible(File file) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// A symlink is left completely alone, its parent included; otherwise the parent is
				// opened up before the folder itself.
				if (FileUtils.isSymlink(file)) {
					return;
				}
				FileUtils.changeMode(file.getParentFile().getAbsolutePath(),
						0777);
				FileUtils.changeMode(file.getAbsolutePath(), 0777);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Existing folders are skipped. mkdirs also builds any missing parents, which is why a deep
	 * getter can restore a deleted tree.
	 */
	private static File mkdirsIfMissing(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getSignatureFile(String pkg) {
		File file = new File(getPackageDir(pkg), "signature.ini");
		return file;
	}
}

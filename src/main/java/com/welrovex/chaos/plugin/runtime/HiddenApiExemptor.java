/*
 * Relaxes the hidden API checks for the current process on Pie and later. It also sets the
 * runtime's target SDK version through a reflective VMRuntime handle.
 */
package com.welrovex.chaos.plugin.runtime;

import com.welrovex.chaos.helper.compat.BuildCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ref.RefMethod;
import ref.dalvik.system.VMRuntime;

public class HiddenApiExemptor {

	private static final String RUNTIME_CLASS_NAME = "dalvik.system.VMRuntime";
	private static final String GET_RUNTIME_METHOD = "getRuntime";
	private static final String SET_HIDDEN_API_EXEMPTIONS_METHOD = "setHiddenApiExemptions";


	/**
	 * Exempts the listed signature prefixes from hidden API restrictions,
	 * looking up VMRuntime through reflection on Class itself.
	 */
	public static void unlockHiddenApi() {
		if (BuildCompat.isPie()) {
			try {
				// VMRuntime and its two methods are found by invoking Class.forName and
				// Class.getDeclaredMethod themselves through reflection, rather than calling them
				// directly.
				Class<?> clazz = (Class<?>) Class.class.getDeclaredMethod("forName", String.class).invoke(null, RUNTIME_CLASS_NAME);
				Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
				Method getRuntime = (Method) getDeclaredMethod.invoke(clazz, GET_RUNTIME_METHOD, new Class[0]);
				Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(clazz, SET_HIDDEN_API_EXEMPTIONS_METHOD, new Class[]{String[].class});

				Object vmRuntime = getRuntime.invoke(null, new Object[0]);
				List<String> signaturePrefixes = new ArrayList<>();
				signaturePrefixes.add("Landroid/");
				signaturePrefixes.add("Lcom/android/");
				signaturePrefixes.add("Ljava/lang/");
				signaturePrefixes.add("Ldalvik/system/");
				signaturePrefixes.add("Llibcore/");
				signaturePrefixes.add("Lsun/security/");
				signaturePrefixes.add("Lcom/huawei");
				signaturePrefixes.add("Lhuawei/");
				signaturePrefixes.add("Lmiui/");
				signaturePrefixes.add("Lohos/");
				// Each entry is a type-descriptor prefix, so Landroid/ covers every class under
				// the android package. Any exception along the way is swallowed and leaves the
				// restrictions as they were.
				setHiddenApiExemptions.invoke(vmRuntime, new Object[]{signaturePrefixes.toArray(new String[0])});
			} catch (Throwable ignored) {
			}
		}
	}


	public static void setTargetSdk(int targetSdk) {
		RefMethod<Void> setTargetSdkVersion = VMRuntime.setTargetSdkVersion;
		// Does nothing when the reflective setTargetSdkVersion handle is unavailable.
		if (setTargetSdkVersion != null) {
			setTargetSdkVersion.invoke(VMRuntime.getRuntime.invoke(), targetSdk);
		}
	}
}

/*
 * Swaps Libcore.os for a proxy over the underlying Os object so that uid-related calls can be
 * rewritten. hook installs the proxy, isHookFailed checks that it is still in place, and
 * registerHookMethods attaches the per-method hooks. Argument hooks rewrite uid arguments. Result
 * hooks replace the uid reported by ChaosCore with getUserId() in the results of getuid, stat,
 * lstat, fstat and getpwnam.
 */
package com.welrovex.chaos.plugin.os;

import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.plugin.hook.base.BaseHook;
import com.welrovex.chaos.plugin.hook.base.HookContainer;
import com.welrovex.chaos.plugin.hook.base.MethodHook;
import com.welrovex.chaos.plugin.hook.base.UserIdArgHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ref.RefField;
import ref.libcore.io.ForwardingOs;
import ref.libcore.io.Libcore;
import ref.libcore.io.Os;

public class OsHook extends BaseHook<HookContainer<Object>> {
	public OsHook() {
		super(new HookContainer<Object>(getOs(), "LibCore"));
	}
	// unwraps a ForwardingOs to reach the Os it delegates to
	private static Object getOs() {
		Object os = Libcore.os.get();
		RefField<Object> delegateField = ForwardingOs.os;
		// When no delegate field is available, or the delegate read from it is null, the object
		// held in Libcore.os is used as is.
		if (delegateField != null) {
			Object delegate = delegateField.get(os);
			if (delegate != null) {
				os = delegate;
			}
		}
		return os;
	}

	@Override
	public void hook() {
		Libcore.os.set(getContainer().getProxy());
	}

	@Override
	public boolean isHookFailed() {
		// Reads Libcore.os again and unwraps it the same way the constructor did; any value other
		// than the installed proxy counts as a failure.
		return getOs() != getContainer().getProxy();
	}

	@Override
	public void registerHookMethods() {
		super.registerHookMethods();
		// The number is the index of the uid argument: chown(path, uid, gid) has it at 1, and
		// setuid(uid) has it at 0.
		addHook(new UserIdArgHook("chown",1));
		addHook(new UserIdArgHook("fchown",1));
		addHook(new UserIdArgHook("getpwuid",0));
		addHook(new UserIdArgHook("lchown",1));
		addHook(new UserIdArgHook("setuid",0));
		addHook(new GetuidHook("getuid"));
		addHook(new LstatHook());
		addHook(new FstatHook());
		addHook(new StatHook());
		addHook(new GetpwnamHook());

	}
	private class GetuidHook extends MethodHook{

		public GetuidHook(String name) {
			super(name);
		}

		@Override
		public Object afterInvoke(Object proxy, Method method, Object[] args, Object result) {
			// Only a uid equal to ChaosCore's user id is translated. For example, if both are
			// 10050, the caller gets getUserId() instead; any other uid is returned unchanged.
			int uid = (Integer) result;
			if (uid == ChaosCore.getInstance().getUserId().intValue()) {
				return getUserId();
			}
			return uid;
		}
	}

	/**
	 * Inherits from StatHook but replaces afterInvoke, reading st_uid by name through ReflectUtils
	 * and skipping null results.
	 */
	static class LstatHook extends StatHook{

		@Override
		public String getMethodName() {
			return "lstat";
		}

		@Override
		public Object afterInvoke(Object proxy, Method method, Object[] args, Object result) {
			if (result != null) {
				try {
					ReflectUtils lstat = ReflectUtils.on(result);
					int uid = (Integer) lstat.get("st_uid");
					if (uid == ChaosCore.getInstance().getUserId().intValue()) {
						lstat.set("st_uid",getUserId());
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	static class FstatHook extends StatHook{
		@Override
		public String getMethodName() {
			return "fstat";
		}

		@Override
		public Object afterInvoke(Object proxy, Method method, Object[] args, Object result) {
			if (result != null) {
				try {
					ReflectUtils lstat = ReflectUtils.on(result);
					int uid = (Integer) lstat.get("st_uid");
					if (uid == ChaosCore.getInstance().getUserId().intValue()) {
						lstat.set("st_uid",getUserId());
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
	/**
	 * statUidField is resolved once from the return type of Os.stat(String). If that lookup fails,
	 * the field stays null, get throws in afterInvoke, the catch logs it, and the result is
	 * returned unmodified.
	 */
	static class StatHook extends MethodHook {
		// st_uid field of the struct returned by Os.stat
		private static Field statUidField;
		static {
			try {
				statUidField = Os.TYPE.getMethod("stat",String.class).getReturnType().getDeclaredField("st_uid");
				statUidField.setAccessible(true);
			}catch (Throwable e){
				e.printStackTrace();
			}
		}

		@Override
		public String getMethodName() {
			return "stat";
		}


		@Override
		public Object afterInvoke(Object proxy, Method method, Object[] args, Object result) {
			try {
				// A null result also throws here because st_uid is an instance field, and it ends
				// in the same catch.
				int uid = (Integer) statUidField.get(result);
				if (uid == ChaosCore.getInstance().getUserId().intValue()) {
					statUidField.set(result,getUserId());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	static class GetpwnamHook extends MethodHook {
		@Override
		public String getMethodName() {
			return "getpwnam";
		}

		@Override
		public Object afterInvoke(Object proxy, Method method, Object[] args, Object result) {
			if (result != null) {
				try {
					ReflectUtils pw = ReflectUtils.on(result);
					// The pw_uid of the returned passwd struct gets the same translation as the
					// stat hooks.
					int uid = (Integer) pw.get("pw_uid");
					if (uid == ChaosCore.getInstance().getUserId().intValue()) {
						pw.set("pw_uid",getUserId());
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
}

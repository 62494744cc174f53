/*
 * Hooks the media_router system service; on top of the base ServiceHook behaviour,
 * registerClientAsUser calls go through ArgSanitizeHook before reaching the real service.
 */
package com.welrovex.chaos.plugin.mediarouter;

import android.annotation.TargetApi;
import android.os.Build;

import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import ref.android.media.IMediaRouterService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaRouterHook extends ServiceHook{

	public MediaRouterHook() {
		super(IMediaRouterService.Stub.asInterface, "media_router");
	}

	@Override
	public void registerHookMethods() {
		super.registerHookMethods();
		addNamedHook("registerClientAsUser",new ArgSanitizeHook());
	}
}

/*
 * Hooks the shortcut service with name-keyed handlers: list queries, constant-result calls and
 * argument-sanitized calls. On S and later, where a method takes or returns an AndroidFuture, two
 * helpers answer with an empty list or a fixed value: completeFutureArgument completes a future
 * passed in, and createCompletedFuture builds one to return. Pinned shortcuts are fetched from the
 * real service, and only entries whose intent is tagged with the host package are rebuilt through
 * ShortcutInfo.Builder; all others are dropped.
 */
package com.welrovex.chaos.plugin.shortcut;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.ArraySet;

import com.welrovex.chaos.helper.compat.BuildCompat;
import com.welrovex.chaos.helper.compat.ParceledListCompat;
import com.welrovex.chaos.helper.utils.ArgUtils;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.plugin.PluginImpl;
import com.welrovex.chaos.plugin.hook.base.ArgSanitizeHook;
import com.welrovex.chaos.plugin.hook.base.ServiceHook;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.SneakyThrows;
import ref.RefMethodStatic;
import ref.android.content.pm.IShortcutService;
import ref.android.content.pm.ParceledListSlice;
import ref.com.android.internal.infra.AndroidFuture;

public class ShortcutHook extends ServiceHook {
    public ShortcutHook() {
        // getShortcutService is static because an argument to super() cannot call instance
        // methods.
        super(getShortcutService(), Context.SHORTCUT_SERVICE);
    }

    /**
     * Builds an AndroidFuture already completed with result, where the method returns one (S);
     * later methods return the result itself. Completion goes through CompletableFuture, so below
     * Android N the future is returned uncompleted.
     */
    static Object createCompletedFuture(Method method, Object result) {
        // For example a method declared to return boolean gets result handed straight back, with
        // no future built.
        if (!AndroidFuture.TYPE.isAssignableFrom(method.getReturnType())) {
            return result;
        }
        Object future = AndroidFuture.ctor.newInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((CompletableFuture) future).complete(result);
        }
        return future;
    }

    // Completes the AndroidFuture passed among the args, if there is one; a future of String
    // (requestPinShortcut's) gets the result as text
    static boolean completeFutureArgument(Method method, Object[] args, Object result) {
        try {
            // -1 means no argument is an AndroidFuture, so false is returned and callers build a
            // future to return instead.
            int index = ArgUtils.indexOfType(args, AndroidFuture.TYPE);
            if (index != -1) {
                // Below N the future is left uncompleted, yet true is still returned, so callers
                // go on to the real call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Type type = method.getGenericParameterTypes()[index];
                    // For example result Boolean.TRUE on a future of String completes it with
                    // "true", while a null result stays null rather than becoming "null".
                    boolean text = type instanceof ParameterizedType
                            && ((ParameterizedType) type).getActualTypeArguments()[0] == String.class;
                    ((CompletableFuture) args[index]).complete(text && result != null ? String.valueOf(result) : result);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void hook() {
        super.hook();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Set<String> parseCategories(String categoriesString) {
        // Null in gives null out, so rebuildShortcutInfo skips setCategories.
        if (categoriesString == null) {
            return null;
        }
        String[] categoriesArr = categoriesString.split(",");
        // ArraySet drops duplicates, so "a,b,a" yields the two-element set {a, b}.
        Set<String> categories = new ArraySet<>();
        for (String category : categoriesArr) {
            categories.add(category);
        }
        return categories;
    }

    @Override
    public void registerHookMethods() {
        super.registerHookMethods();
        addNamedHook("getManifestShortcuts", new ShortcutListHook());
        addNamedHook("getDynamicShortcuts", new ShortcutListHook());
        // Mutating calls get fixed answers: true for set, add and update, a blank Intent for
        // result intents, null for the rest, and false for pin requests.
        addNamedHook("setDynamicShortcuts", new FutureResultHook(Boolean.TRUE));
        addNamedHook("addDynamicShortcuts", new FutureResultHook(Boolean.TRUE));
        addNamedHook("createShortcutResultIntent", new FutureResultHook(new Intent()));
        addNamedHook("disableShortcuts", new FutureResultHook(null));
        addNamedHook("enableShortcuts", new FutureResultHook(null));
        addNamedHook("getRemainingCallCount", new ArgSanitizeHook());
        addNamedHook("getRateLimitResetTime", new ArgSanitizeHook());
        addNamedHook("getIconMaxDimensions", new ArgSanitizeHook());
        addNamedHook("getMaxShortcutCountPerActivity", new ArgSanitizeHook());
        addNamedHook("reportShortcutUsed", new FutureResultHook(null));
        addNamedHook("onApplicationActive", new FutureResultHook(null));
        addNamedHook("pushDynamicShortcut", new FutureResultHook(null));
        addNamedHook("removeAllDynamicShortcuts", new FutureResultHook(null));
        addNamedHook("removeDynamicShortcuts", new FutureResultHook(null));
        addNamedHook("removeLongLivedShortcuts", new FutureResultHook(null));
        addNamedHook("requestPinShortcut", new FutureResultHook(Boolean.FALSE));
        // The only handler given its name through its constructor and added with addHook rather
        // than addNamedHook.
        addHook(new PinnedShortcutsHook("getPinnedShortcuts"));
        addNamedHook("updateShortcuts", new FutureResultHook(Boolean.TRUE));
        addNamedHook("getShortcuts", new ShortcutListHook());
        addNamedHook("hasShareTargets", new ArgSanitizeHook());
        addNamedHook("getShareTargets", new ShortcutListHook());
    }

    public static RefMethodStatic<IInterface> getShortcutService() {
        // Returns the static asInterface reference itself, not an interface obtained by calling
        // it.
        return IShortcutService.Stub.asInterface;
    }

    /**
     * On S and later an empty ParceledListSlice is handed out. If the args hold a future, it is
     * completed and the real call still runs. Otherwise a completed future (or, where the method
     * returns no future, the slice itself) is returned and the service is not called.
     */
    static class ShortcutListHook extends ArgSanitizeHook {
        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            if (BuildCompat.isS()) {
                // A new empty slice is built on each call, so callers never share one list.
                Object empty = ParceledListCompat.createParceledListSlice(new ArrayList<>());
                boolean ret = completeFutureArgument(method, args, empty);
                if (!ret) {
                    return createCompletedFuture(method, empty);
                }
            }
            // Below S, or after a future argument was completed, the superclass's sanitized invoke
            // runs the real call.
            return super.invoke(proxy, method, args);
        }
    }

    /**
     * Same S-and-later future handling as ShortcutListHook but with the constant given at
     * construction; before S the ConstantResultHook behaviour applies.
     */
    static class FutureResultHook extends com.welrovex.chaos.plugin.hook.base.ConstantResultHook {

        public FutureResultHook(Object value) {
            super(value);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            if (BuildCompat.isS()) {
                // value is the constant held by ConstantResultHook, e.g. Boolean.FALSE for
                // requestPinShortcut.
                boolean ret = completeFutureArgument(method, args, value);
                if (!ret) {
                    return createCompletedFuture(method, value);
                }
            }
            return super.invoke(proxy, method, args);
        }
    }

    @SneakyThrows
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    static ShortcutInfo rebuildShortcutInfo(Context context, ShortcutInfo info, String targetPackage) {
        Intent originIntent = info.getIntent();
        if (originIntent == null) {
            return null;
        }
        String originPkg = originIntent.getStringExtra("_chaos_|_pkg_");
        if (!TextUtils.equals(originPkg, targetPackage)) {
            return null;
        }
        String id = info.getId();
        // Keeps what follows the first "@": "pkg@open" becomes "open"; with no "@", indexOf gives
        // -1 and the whole id is kept.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id.substring(id.indexOf("@") + 1));
        // The icon is read reflectively from the mIcon field.
        Icon icon = (Icon) ReflectUtils.on(info).get("mIcon");
        if (icon != null) {
            builder.setIcon(icon);
        }
        if (info.getLongLabel() != null) {
            builder.setLongLabel(info.getLongLabel());
        }
        if (info.getShortLabel() != null) {
            builder.setShortLabel(info.getShortLabel());
        }
        String uri = originIntent.getStringExtra("_chaos_|_uri_");
        Intent intent = null;
        if (!TextUtils.isEmpty(uri)) {
            // The stored URI string is parsed back into an Intent with no flags; an empty or
            // missing URI leaves the intent unset.
            intent = Intent.parseUri(uri, 0);
        }
        ComponentName activityName = originIntent.getParcelableExtra("_chaos_|activity");
        String categories = originIntent.getStringExtra("_chaos_|categories");
        if (activityName != null) {
            builder.setActivity(activityName);
        }
        if (intent != null) {
            builder.setIntent(intent);
        }
        // The categories extra is a comma-separated string, e.g. "a,b" becomes {a, b}.
        Set<String> categoriesSet = parseCategories(categories);
        if (categoriesSet != null) {
            builder.setCategories(categoriesSet);
        }
        return builder.build();
    }


    static class PinnedShortcutsHook extends ArgSanitizeHook {

        public PinnedShortcutsHook(String name) {
            super(name);
        }


        @Override
        public Object invoke(Object proxy, Method method, Object... args) {
            // On S and later the pinned list is answered empty through a future, exactly as in
            // ShortcutListHook, and no rebuilding happens.
            if (BuildCompat.isS()) {
                Object empty = ParceledListCompat.createParceledListSlice(new ArrayList<>());
                boolean ret = completeFutureArgument(method, args, empty);
                if (!ret) {
                    return createCompletedFuture(method, empty);
                }
            }
            Object result = super.invoke(proxy, method, args);
            if (result != null) {
                List<ShortcutInfo> sanitizeShortcuts = new ArrayList<>();
                // The service's slice is unpacked through the reflected getList call.
                List<ShortcutInfo> shortcuts = (List<ShortcutInfo>) ParceledListSlice.getList.invoke(result);
                // Below N_MR1 or with a null list nothing is rebuilt and an empty slice comes
                // back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && shortcuts != null) {
                    // Walks from the end, so rebuilt shortcuts come out in reverse of the
                    // service's order.
                    for (int i = shortcuts.size() - 1; i >= 0; i--) {
                        Object item = shortcuts.get(i);
                        if (item instanceof ShortcutInfo) {
                            ShortcutInfo info = (ShortcutInfo) item;
                            ShortcutInfo sanitizeShortcut = rebuildShortcutInfo(
                                    PluginImpl.get().getPluginApplication(),
                                    info,
                                    getHostPackageName()
                            );
                            if (sanitizeShortcut != null) {
                                sanitizeShortcuts.add(sanitizeShortcut);
                            }
                        }
                    }
                }
                // A new slice is always returned, holding only the rebuilt entries, never the
                // service's own slice.
                return ParceledListCompat.createParceledListSlice(sanitizeShortcuts);
            }
            // A null result from the service is passed on as null.
            return null;
        }
    }
}

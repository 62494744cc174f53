/*
 * Proxies content-provider calls for plugin URIs through one host-owned authority. getFakeAuthor
 * rewrites a plugin's URI into a path under selfAuthor, and getRealAuthor strips that prefix
 * again, so every overridden provider call forwards to the original URI through the context's
 * ContentResolver. Media-store and one gallery authority pass through unchanged, and with IO
 * redirection on, file URIs under the plugin's external data folder are remapped to the virtual
 * sdcard folder instead. getStreamTypes, getType and both openAssetFile overloads reach the target
 * through a reflectively acquired unstable client, release it in finally, and fall back to
 * FileProvider or the resolver when that fails.
 */
package com.welrovex.chaos.plugin.stub;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.welrovex.chaos.constants.VirtualDirs;
import com.welrovex.chaos.core.ChaosCore;
import com.welrovex.chaos.helper.utils.ReflectUtils;
import com.welrovex.chaos.plugin.PluginImpl;

import java.io.FileNotFoundException;

public class StubFileProvider extends FileProvider
{
    static String selfAuthor = "content://" + ChaosCore.getInstance().getHostPackageName() + ".plugin.fake.StubFileProvider";

    /**
     * 媒体库和小米相册的uri原样返回
     *
     * 开启重定向时，插件外存数据目录下的file uri转换为重定向后的路径
     *
     * 其余不是stub的fileprovider的uri，转换为stub的fileprovider的uri
     *
     * @param uri 应用内原来的uri
     * @return 需要更换成含有权限的host的uri
     */
    public static Uri getFakeAuthor(Uri uri) {
        // Null maps to null, in both directions.
        if (uri == null) {
            return null;
        }

        String path = uri.toString();
        // Media-store URIs are returned as they are, never wrapped in the stub authority.
        if (path.startsWith("content://media/")) {
            return uri;
        }

        if (path.startsWith("content://com.miui.gallery.open/")) {
            return uri;
        }

        if (ChaosCore.getInstance().isIoRedirectEnabled()) {
            String pkgName = PluginImpl.get().getPluginPackage();
            String sdPath = "file:///storage/emulated/0/Android/data/" + pkgName + "/";

            if (path.startsWith(sdPath)) {
                String fakePath = Uri.fromFile(VirtualDirs.getExternalSdcardSubdir(pkgName)).toString() + "/";
                return Uri.parse(path.replace(sdPath, fakePath));
            }
        }

        // Already-wrapped URIs are skipped, so calling this twice does not nest the authority.
        if (!path.startsWith(selfAuthor)) {
            if ("android.resource".equals(uri.getScheme())) {       // 取的是uri.getScheme
                uri = Uri.parse(selfAuthor + "/" + path);
            } else {
                uri = Uri.parse(path.replace("content://", selfAuthor + "/"));
            }
        }

        return uri;
    }

    /**
     * 从stub的contentprovider的uri路径切割出原始的uri路径
     * @param uri 拼接有host的uri
     * @return 原始的uri
     */
    public static Uri getRealAuthor(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.toString();
        if (path.startsWith(selfAuthor + "/android.resource:")) {
            uri = Uri.parse(path.substring(selfAuthor.length() + 1));
        } else if (path.startsWith(selfAuthor)) {
            uri = Uri.parse(path.replace(selfAuthor + "/", "content://"));
        }

        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The count of deleted rows comes from the real provider, not from FileProvider.
        uri = getRealAuthor(uri);
        return getContext().getContentResolver().delete(uri, selection, selectionArgs);
    }
    
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter)
    {
        ContentResolver resolver = getContext().getContentResolver();
        uri = getRealAuthor(uri);        // 获取原始的uri

        Object client = null;
        try
        {
            // An unstable client is used, so a crash of the target provider surfaces as an
            // exception caught below rather than taking this process down with it.
            client = ReflectUtils.on(resolver)
                    .call("acquireUnstableContentProviderClient", uri)
                    .get();

            return (String[]) ReflectUtils.on(client)
                    .call("getStreamTypes", uri, mimeTypeFilter)
                    .get();
        }
        catch (Exception e)
        {e.printStackTrace();}
        finally
        {
            // Runs after both a successful return and an exception, so the client is released
            // exactly once per acquisition.
            if (client != null)
                ReflectUtils.on(client).call("release");
        }

        // Reached only when the reflective path threw; FileProvider answers for the unwrapped URI.
        return super.getStreamTypes(uri, mimeTypeFilter);
    }
    
    @Override
    public String getType(Uri uri)
    {
        Object client = null;
        try
        {
            ContentResolver resolver = getContext().getContentResolver();
            Uri realUri = getRealAuthor(uri);

            client = ReflectUtils.on(resolver)
                    .call("acquireUnstableContentProviderClient", realUri)
                    .get();
            return (String) ReflectUtils.on(client)
                    .call("getType", realUri)
                    .get();
        }
        catch (Exception e)
        {e.printStackTrace();}
        finally
        {
            if (client != null)
                ReflectUtils.on(client).call("release");
        }

        // realUri is scoped to the try block, so the URI is unwrapped again for the fallback.
        return super.getType(getRealAuthor(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        uri = getRealAuthor(uri);
        return getContext().getContentResolver().insert(uri, values);
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri,
                                             @NonNull String mode, @Nullable CancellationSignal signal) throws FileNotFoundException
    {
        // Unwrapped before both the reflective path and the Q fallback, so both see the real URI.
        uri = getRealAuthor(uri);

        ContentResolver resolver = getContext().getContentResolver();
        Object client = null;
        try
        {
            client = ReflectUtils.on(resolver)
                    .call("acquireUnstableContentProviderClient", uri)
                    .get();

            return (AssetFileDescriptor) ReflectUtils.on(client)
                    .call("openAssetFile", uri, mode, signal)
                    .get();
        }
        catch (Exception e)
        {e.printStackTrace();}
        finally
        {
            if (client != null)
                ReflectUtils.on(client).call("release");
        }

        // ContentResolver.openAssetFile with a CancellationSignal exists only from API 29; on
        // older versions a failed reflective open ends in FileNotFoundException naming the real
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return resolver.openAssetFile(uri, mode, signal);

        throw new FileNotFoundException(uri.toString());
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        uri = getRealAuthor(uri);
        return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        uri = getRealAuthor(uri);
        return getContext().getContentResolver().update(uri, values, selection, selectionArgs);
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException
    {
        ContentResolver resolver = getContext().getContentResolver();
        uri = getRealAuthor(uri);
        Object client = null;
        try
        {
            client = ReflectUtils.on(resolver)
                    .call("acquireUnstableContentProviderClient", uri)
                    .get();

            return (AssetFileDescriptor) ReflectUtils.on(client)
                    .call("openAssetFile", uri, mode)
                    .get();
        }
        catch (Exception e)
        {e.printStackTrace();}
        finally
        {
            if (client != null)
                ReflectUtils.on(client).call("release");
        }

        // The two-argument overload falls back to FileProvider's own lookup of the real URI
        // instead of the resolver.
        return super.openAssetFile(uri, mode);
    }
}

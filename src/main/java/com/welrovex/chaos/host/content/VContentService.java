/*
 * Bridges the plugins' content observers to the system ContentResolver. Each remote
 * IContentObserver gets a local ContentObserver that is registered with the resolver under the
 * host's context. The local observer is kept in mObservers, keyed by the remote binder, so
 * unregisterContentObserver can find it and unregister it. A forwarder whose remote call fails
 * unregisters itself. notifyChange posts a change through the resolver without excluding any
 * observer.
 */
package com.welrovex.chaos.host.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.chaos.host.IContentService;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the plugins' content observers with the system under the host and passes each change
 * on to them.
 */
public class VContentService extends IContentService.Stub {
    private final Context mContext;
    private final Map<IBinder, ContentObserver> mObservers = new HashMap<>();

    public VContentService(Context context) {
        mContext = context;
    }

    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendants, final IContentObserver observer) {
        // With a null Handler, onChange runs directly on the thread that delivers the
        // notification.
        ContentObserver forward = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                try {
                    observer.onChange(selfChange, changed, 0);
                } catch (RemoteException e) {
                    // A RemoteException means the remote observer is unreachable, so its forwarder
                    // is removed from the map and from the resolver.
                    unregisterContentObserver(observer);
                }
            }
        };
        synchronized (mObservers) {
            // The binder is the key, so every proxy of the same remote observer maps to one entry,
            // and registering it again replaces the stored forwarder.
            mObservers.put(observer.asBinder(), forward);
        }
        mContext.getContentResolver().registerContentObserver(uri, notifyForDescendants, forward);
    }

    @Override
    public void unregisterContentObserver(IContentObserver observer) {
        ContentObserver forward;
        synchronized (mObservers) {
            forward = mObservers.remove(observer.asBinder());
        }
        if (forward != null) {
            mContext.getContentResolver().unregisterContentObserver(forward);
        }
    }

    @Override
    public void notifyChange(Uri uri, IContentObserver observer, boolean observerWantsSelfNotifications, boolean syncToNetwork) {
        // Passing null as the observer means no observer is skipped, so every registered forwarder
        // for a matching uri is told of the change.
        mContext.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }
}

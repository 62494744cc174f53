/*
 * Forwards content-change notifications and observer registration and removal to the
 * IContentService that ServiceProxy resolves, through one shared instance.
 */
package com.welrovex.chaos.plugin.account;

import android.database.IContentObserver;
import android.net.Uri;
import android.os.RemoteException;

import com.welrovex.chaos.host.IContentService;

public class ContentServiceProxy {


    private final static ContentServiceProxy instance = new ContentServiceProxy();

    public static ContentServiceProxy getInstance() {
        return instance;
    }

    /**
     * Looked up on every call instead of being kept in a field, so when ServiceProxy clears its
     * cached proxies the next call here gets a fresh one.
     */
    public IContentService getService() {
        return ServiceProxy.getInterface(IContentService.class);
    }

    public void notifyChange2(Uri uri, IContentObserver observer, boolean selfChange, boolean syncToNetwork) throws RemoteException {
        getService().notifyChange(uri, observer, selfChange, syncToNetwork);
    }

    public void registerObserver(Uri uri, boolean notifyForDescendants, IContentObserver observer) throws RemoteException {
        getService().registerContentObserver(uri, notifyForDescendants, observer);
    }

    public void unregisterObserver(IContentObserver observer) throws RemoteException {
        getService().unregisterContentObserver(observer);
    }
}

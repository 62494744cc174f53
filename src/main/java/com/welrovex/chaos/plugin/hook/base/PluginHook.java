package com.welrovex.chaos.plugin.hook.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.FileDescriptor;

/**
 * The hook container of a binder service, and at the same time the binder put in its place:
 * queryLocalInterface hands out the hooked interface, so asInterface on this binder returns the
 * proxy; every other binder call goes to the service's own binder.
 */
public class PluginHook extends HookContainer<IInterface> implements IBinder {

    public PluginHook(IInterface base, String name) {
        super(base, name);
    }

    private IBinder remote() {
        return getBaseInterface().asBinder();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return getProxy();
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return remote().getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return remote().pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return remote().isBinderAlive();
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        remote().dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        remote().dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args, android.os.ShellCallback shellCallback, android.os.ResultReceiver resultReceiver) throws RemoteException {
        remote().shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return remote().transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        remote().linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return remote().unlinkToDeath(recipient, flags);
    }
}

package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the safe browsing service: the browsers it protects and status callbacks.
 */
public interface ISafeBrowsingService extends IInterface
{
    List<String> getBrowserPackages() throws RemoteException;

    void registerCallback(ISafeBrowsingServiceCallback p_callback) throws RemoteException;

    void unregisterCallback(ISafeBrowsingServiceCallback p_callback) throws RemoteException;

    public abstract class Stub extends Binder implements ISafeBrowsingService
    {
        public Stub()
        {
            attachInterface(this, ISafeBrowsingService.class.getName());
        }

        public static ISafeBrowsingService asInterface(IBinder p_binder)
        {
            if (p_binder == null)
                return null;
            IInterface iInterface = p_binder.queryLocalInterface(ISafeBrowsingService.class.getName());
            if (iInterface != null && iInterface instanceof ISafeBrowsingService)
                return (ISafeBrowsingService) iInterface;
            return new Proxy(p_binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int p_code, Parcel p_data, Parcel p_reply, int p_flags) throws RemoteException
        {
            switch (p_code)
            {
                case INTERFACE_TRANSACTION:
                    p_reply.writeString(ISafeBrowsingService.class.getName());
                    return true;
                case 1:
                    p_data.enforceInterface(ISafeBrowsingService.class.getName());
                    List<String> packages = getBrowserPackages();
                    p_reply.writeNoException();
                    p_reply.writeStringList(packages);
                    return true;
                case 2:
                    p_data.enforceInterface(ISafeBrowsingService.class.getName());
                    registerCallback(ISafeBrowsingServiceCallback.Stub.asInterface(p_data.readStrongBinder()));
                    p_reply.writeNoException();
                    return true;
                case 3:
                    p_data.enforceInterface(ISafeBrowsingService.class.getName());
                    unregisterCallback(ISafeBrowsingServiceCallback.Stub.asInterface(p_data.readStrongBinder()));
                    p_reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(p_code, p_data, p_reply, p_flags);
            }
        }

        static class Proxy implements ISafeBrowsingService
        {
            private final IBinder remote;

            Proxy(IBinder p_remote)
            {
                remote = p_remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public final List<String> getBrowserPackages() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(ISafeBrowsingService.class.getName());
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerCallback(ISafeBrowsingServiceCallback p_callback) throws RemoteException
            {
                callWithBinder(2, p_callback);
            }

            @Override
            public final void unregisterCallback(ISafeBrowsingServiceCallback p_callback) throws RemoteException
            {
                callWithBinder(3, p_callback);
            }

            private void callWithBinder(int p_code, ISafeBrowsingServiceCallback p_callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(ISafeBrowsingService.class.getName());
                    data.writeStrongBinder(p_callback != null ? p_callback.asBinder() : null);
                    remote.transact(p_code, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

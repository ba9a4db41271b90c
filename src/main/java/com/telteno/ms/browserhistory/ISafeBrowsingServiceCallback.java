package com.telteno.ms.browserhistory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the safe browsing service reports the watcher state (0 paused,
 * otherwise active) and the number of pages checked.
 */
public interface ISafeBrowsingServiceCallback extends IInterface
{
    void onStatusChanged(int state, int pages) throws RemoteException;

    public abstract class Stub extends Binder implements ISafeBrowsingServiceCallback
    {
        public Stub()
        {
            attachInterface(this, ISafeBrowsingServiceCallback.class.getName());
        }

        public static ISafeBrowsingServiceCallback asInterface(IBinder p_binder)
        {
            if (p_binder == null)
                return null;
            IInterface iInterface = p_binder.queryLocalInterface(ISafeBrowsingServiceCallback.class.getName());
            if (iInterface != null && iInterface instanceof ISafeBrowsingServiceCallback)
                return (ISafeBrowsingServiceCallback) iInterface;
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
                    p_reply.writeString(ISafeBrowsingServiceCallback.class.getName());
                    return true;
                case 1:
                    p_data.enforceInterface(ISafeBrowsingServiceCallback.class.getName());
                    onStatusChanged(p_data.readInt(), p_data.readInt());
                    return true;
                default:
                    return super.onTransact(p_code, p_data, p_reply, p_flags);
            }
        }

        static class Proxy implements ISafeBrowsingServiceCallback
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
            public final void onStatusChanged(int p_state, int p_pages) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(ISafeBrowsingServiceCallback.class.getName());
                    data.writeInt(p_state);
                    data.writeInt(p_pages);
                    remote.transact(1, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Defines the Binder interface a client uses to ask about a URL, passing an IRequestCallback that
 * receives the answer later. Stub and Proxy follow the same pattern as IRequestCallback. Proxy
 * writes the interface token, the callback's binder and the URL under code 1 as a one-way call.
 * Stub.onTransact reads them back in that order and calls query. Because the call is one-way,
 * results only ever return through the callback.
 */
package com.telteno.ms.reputation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWebReputation extends IInterface
{
    void query(IRequestCallback p_callback, String p_url) throws RemoteException;

    public abstract class Stub extends Binder implements IWebReputation
    {
        public Stub()
        {
            attachInterface(this, IWebReputation.class.getName());
        }
        
        public static IWebReputation asInterface(IBinder p_binder)
        {
            if (p_binder == null)
                return null;
            IInterface iInterface = p_binder.queryLocalInterface(IWebReputation.class.getName());
            if (iInterface != null && iInterface instanceof IWebReputation)
                return (IWebReputation) iInterface;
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
                    p_reply.writeString(IWebReputation.class.getName());
                    return true;
                case 1:
                    p_data.enforceInterface(IWebReputation.class.getName());
                    // The strong binder must be read before the string, because Proxy.query writes
                    // them in that order. asInterface turns a null binder into a null callback and
                    // a remote binder into an IRequestCallback proxy.
                    query(IRequestCallback.Stub.asInterface(p_data.readStrongBinder()), p_data.readString());
                    return true;
                default:
                    return super.onTransact(p_code, p_data, p_reply, p_flags);
            }
        }

        static class Proxy implements IWebReputation
        {
            private IBinder remote;
            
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
            public final void query(IRequestCallback p_callback, String p_url) throws RemoteException 
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(IWebReputation.class.getName());
                    // A null callback travels as a null binder instead of failing on this side.
                    data.writeStrongBinder((p_callback != null) ? p_callback.asBinder() : null);
                    data.writeString(p_url);
                    // No reply parcel is passed: with FLAG_ONEWAY, query returns before the
                    // service has handled the request.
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

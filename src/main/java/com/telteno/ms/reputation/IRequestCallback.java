/*
 * Defines a one-method Binder interface that delivers a RequestResponse back to whoever asked.
 * Stub is the receiving side. Its asInterface returns the local object when the binder lives in
 * the same process, and otherwise wraps the binder in Proxy. Proxy flattens the response into a
 * Parcel under transaction code 1. Stub.onTransact reads the same layout back before calling
 * onResult, so the token, the null flag and the field order must stay in step on both sides.
 */
package com.telteno.ms.reputation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRequestCallback extends IInterface
{
    void onResult(RequestResponse response) throws RemoteException;
    
    public abstract class Stub extends Binder implements IRequestCallback
    {
        public Stub()
        {
            // Registers this object under the interface name so that queryLocalInterface in
            // asInterface finds it when the caller is in the same process.
            attachInterface(this, IRequestCallback.class.getName());
        }
        
        public static IRequestCallback asInterface(IBinder p_binder)
        {
            if (p_binder == null)
                return null;
            IInterface iInterface = p_binder.queryLocalInterface(IRequestCallback.class.getName());
            if (iInterface != null && iInterface instanceof IRequestCallback)
                return (IRequestCallback) iInterface;
            // A binder from another process, or one that answers with a different interface, is
            // wrapped so calls go through transact.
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
                    // INTERFACE_TRANSACTION must answer with the same name that Proxy writes as
                    // its interface token.
                    p_reply.writeString(IRequestCallback.class.getName());
                    return true;
                case 1:
                    p_data.enforceInterface(IRequestCallback.class.getName());
                    // A leading int of 0 stands for a null response, and any other value means a
                    // RequestResponse follows, matching what Proxy.onResult writes.
                    onResult((0 != p_data.readInt()) ? RequestResponse.CREATOR.createFromParcel(p_data) : null);
                    return true;
                default:
                    return super.onTransact(p_code, p_data, p_reply, p_flags);
            }
        }

        static class Proxy implements IRequestCallback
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
            public final void onResult(RequestResponse p_response) throws RemoteException 
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(IRequestCallback.class.getName());
                    if (p_response != null)
                    {
                        data.writeInt(1);
                        p_response.writeToParcel(data, 0);
                    }
                    else
                        data.writeInt(0);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is passed and nothing comes back to the sender.
                    remote.transact(1, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Parcel.obtain takes a parcel from a pool, so it is recycled in finally even
                    // when writeToParcel or transact throws.
                    data.recycle();
                }
            }
        }
    }
}

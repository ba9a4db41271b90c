/*
 * One-way binder callback that carries an array of OrspTuple to the callback object passed into
 * IOrsp.submitBytes. It has the same Stub and Proxy form as IOrsp. The Proxy writes the interface
 * token and a typed array, then sends code 1 with flag 1 (FLAG_ONEWAY), so the sender does not
 * wait and gets no reply. The Stub rebuilds the array with OrspTuple.CREATOR and calls
 * notifyTuples.
 */
package com.telteno.spapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IOrspCallback extends IInterface
{
  public abstract void notifyTuples(OrspTuple[] paramArrayOfOrspTuple)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IOrspCallback
  {
    public Stub()
    {
      attachInterface(this, "com.telteno.spapi.IOrspCallback");
    }

    public static IOrspCallback asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.telteno.spapi.IOrspCallback");
      if ((localIInterface != null) && (localIInterface instanceof IOrspCallback))
        return (IOrspCallback)localIInterface;
      return new Proxy(paramIBinder);
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default:
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      case 1598968902:
        paramParcel2.writeString("com.telteno.spapi.IOrspCallback");
        return true;
      // Case 1 is empty and drops out of the switch into the notifyTuples handling below.
      case 1:
      }
      paramParcel1.enforceInterface("com.telteno.spapi.IOrspCallback");
      // Nothing is written back, because the Proxy passes null as the reply parcel.
      notifyTuples(paramParcel1.createTypedArray(OrspTuple.CREATOR));
      return true;
    }

    static class Proxy
      implements IOrspCallback
    {
      private IBinder remote;

      Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public final void notifyTuples(OrspTuple[] paramArrayOfOrspTuple)
        throws RemoteException
      {
        Parcel localParcel = Parcel.obtain();
        try
        {
          localParcel.writeInterfaceToken("com.telteno.spapi.IOrspCallback");
          localParcel.writeTypedArray(paramArrayOfOrspTuple, 0);
          // Only one Parcel is needed, because a one-way call has no reply.
          this.remote.transact(1, localParcel, null, 1);
          return;
        }
        finally
        {
          localParcel.recycle();
        }
      }
    }
  }
}

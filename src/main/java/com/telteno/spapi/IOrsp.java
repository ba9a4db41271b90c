/*
 * Binder IPC contract, in the usual AIDL form, for a remote service known by the descriptor
 * com.telteno.spapi.IOrsp. A caller turns an IBinder into an IOrsp with Stub.asInterface. In the
 * same process it gets the local Stub itself. Otherwise it gets a Proxy that writes each argument
 * into a Parcel, sends it as a numbered transaction, and reads back an exception marker and the
 * result. The service side extends Stub, whose onTransact reads the arguments in the same order
 * and calls the matching abstract method. The transaction code and argument order for each method
 * must match on both sides.
 */
package com.telteno.spapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Any method can throw RemoteException when a call to another process fails in the binder layer.
 */
public abstract interface IOrsp extends IInterface
{
  public abstract int handleCode(int paramInt)
    throws RemoteException;

  /**
   * Each submit method takes a callback that is sent to the service as a strong binder. The
   * callback may be null.
   */
  public abstract int submitNrs(long paramLong, String paramString, int paramInt, boolean paramBoolean, IOrspNrsCallback paramIOrspNrsCallback)
    throws RemoteException;

  public abstract int submitRequest(String paramString, IOrspSubmitCallback paramIOrspSubmitCallback)
    throws RemoteException;

  public abstract int submitBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, IOrspCallback paramIOrspCallback)
    throws RemoteException;

  public abstract int submitData(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, IOrspSubmitCallback paramIOrspSubmitCallback)
    throws RemoteException;

  public abstract int submitDataWithIds(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString1, String paramString2, IOrspSubmitCallback paramIOrspSubmitCallback)
    throws RemoteException;

  public abstract long getCounter()
    throws RemoteException;

  public abstract long getValueFor(String paramString)
    throws RemoteException;

  public abstract void setCounter(long paramLong)
    throws RemoteException;

  public abstract String getName()
    throws RemoteException;

  public abstract String lookup(String paramString)
    throws RemoteException;

  public abstract String getToken()
    throws RemoteException;

  /**
   * The service implementation subclasses this. The constructor calls attachInterface to register
   * this object under the descriptor, so queryLocalInterface finds it within the same process.
   */
  public static abstract class Stub extends Binder implements IOrsp
  {
    public Stub()
    {
      attachInterface(this, "com.telteno.spapi.IOrsp");
    }

    public static IOrsp asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      // A caller in the same process gets the implementation object and skips parceling. Any other
      // binder is wrapped in a new Proxy.
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.telteno.spapi.IOrsp");
      if ((localIInterface != null) && (localIInterface instanceof IOrsp))
        return (IOrsp)localIInterface;
      return new Proxy(paramIBinder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Dispatches on the transaction code. Each case checks the interface token written by the
     * Proxy, reads the arguments in the order the Proxy wrote them, calls the implementation, then
     * writes a no-exception marker followed by any result.
     */
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default:
        // Unknown codes are passed to Binder's default handling.
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // This is IBinder.INTERFACE_TRANSACTION. The reply is only the descriptor string, which lets
      // a client ask which interface this binder implements.
      case 1598968902:
        paramParcel2.writeString("com.telteno.spapi.IOrsp");
        return true;
      case 1:
        // enforceInterface throws SecurityException if the parcel does not start with this
        // descriptor, so a call meant for another interface is not misread.
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        // Java evaluates arguments left to right, so the parcel is read in the same order
        // Proxy.submitBytes wrote it: the byte array, three ints, then the callback binder.
        int m = submitBytes(paramParcel1.createByteArray(), paramParcel1.readInt(), paramParcel1.readInt(), paramParcel1.readInt(), IOrspCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        paramParcel2.writeInt(m);
        return true;
      case 2:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        long l3 = getValueFor(paramParcel1.readString());
        paramParcel2.writeNoException();
        paramParcel2.writeLong(l3);
        return true;
      case 3:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        setCounter(paramParcel1.readLong());
        paramParcel2.writeNoException();
        return true;
      case 4:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        long l2 = paramParcel1.readLong();
        String str2 = paramParcel1.readString();
        int k = paramParcel1.readInt();
        // The boolean is sent as an int, and any nonzero value reads as true.
        boolean bool = 0 != paramParcel1.readInt();
        int j = submitNrs(l2, str2, k, bool, IOrspNrsCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        paramParcel2.writeInt(j);
        return true;
      case 5:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        String str1 = lookup(paramParcel1.readString());
        paramParcel2.writeNoException();
        paramParcel2.writeString(str1);
        return true;
      case 6:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        // The two byte arrays and the two strings are matched by position only. Swapping their
        // write order in Proxy.submitDataWithIds would swap them here without any error.
        int i1 = submitDataWithIds(paramParcel1.createByteArray(), paramParcel1.createByteArray(), paramParcel1.readString(), paramParcel1.readString(), IOrspSubmitCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        paramParcel2.writeInt(i1);
        return true;
      case 7:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        int n = submitData(paramParcel1.createByteArray(), paramParcel1.createByteArray(), IOrspSubmitCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        paramParcel2.writeInt(n);
        return true;
      case 8:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        int i2 = submitRequest(paramParcel1.readString(), IOrspSubmitCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
        paramParcel2.writeNoException();
        paramParcel2.writeInt(i2);
        return true;
      case 9:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        long l1 = getCounter();
        paramParcel2.writeNoException();
        paramParcel2.writeLong(l1);
        return true;
      case 10:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        String str4 = getName();
        paramParcel2.writeNoException();
        paramParcel2.writeString(str4);
        return true;
      case 11:
        paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
        int i3 = handleCode(paramParcel1.readInt());
        paramParcel2.writeNoException();
        paramParcel2.writeInt(i3);
        return true;
      // Case 12 has no body and drops out of the switch into the getToken handling below. Every
      // other case returns, so only code 12 gets there.
      case 12:
      }
      paramParcel1.enforceInterface("com.telteno.spapi.IOrsp");
      String str3 = getToken();
      paramParcel2.writeNoException();
      paramParcel2.writeString(str3);
      return true;
    }

    /**
     * Client-side IOrsp that wraps the remote binder. Each method takes a request and a reply
     * Parcel from the pool, writes the interface token and the arguments, and calls transact with
     * flags 0 so the call waits for the reply. It then rethrows any exception the service reported
     * and reads the result.
     */
    static class Proxy
      implements IOrsp
    {
      private IBinder remote;

      Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }

      public IBinder asBinder()
      {
        // Returns the wrapped remote binder, not this object.
        return this.remote;
      }

      public final int handleCode(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeInt(paramInt);
          // Code 11 must match the handleCode case in Stub.onTransact.
          this.remote.transact(11, localParcel1, localParcel2, 0);
          // readException must run before the result is read, because the reply begins with the
          // marker written by writeNoException.
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          // Both parcels are recycled in finally, so they go back to the pool even when transact
          // or readException throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final String getName()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          // Code 10 matches the getName case.
          this.remote.transact(10, localParcel1, localParcel2, 0);
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final long getCounter()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          // Code 9 matches the getCounter case.
          this.remote.transact(9, localParcel1, localParcel2, 0);
          localParcel2.readException();
          long l = localParcel2.readLong();
          return l;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final String getToken()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          // Code 12 matches the getToken handling after the switch in onTransact.
          this.remote.transact(12, localParcel1, localParcel2, 0);
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final long getValueFor(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeString(paramString);
          // Code 2 matches the getValueFor case.
          this.remote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
          long l = localParcel2.readLong();
          return l;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final String lookup(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeString(paramString);
          // Code 5 matches the lookup case.
          this.remote.transact(5, localParcel1, localParcel2, 0);
          localParcel2.readException();
          String str = localParcel2.readString();
          return str;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final void setCounter(long paramLong)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeLong(paramLong);
          // setCounter returns nothing but still waits for the reply, so an exception from the
          // service is rethrown here.
          this.remote.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final int submitBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, IOrspCallback paramIOrspCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          // A null array is written with length -1, and createByteArray on the service side reads
          // that back as null.
          localParcel1.writeByteArray(paramArrayOfByte);
          localParcel1.writeInt(paramInt1);
          localParcel1.writeInt(paramInt2);
          localParcel1.writeInt(paramInt3);
          // A null callback is sent as a null binder, and IOrspCallback.Stub.asInterface then
          // gives null on the service side.
          IBinder localIBinder = null;
          if (paramIOrspCallback != null)
            localIBinder = paramIOrspCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          this.remote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final int submitData(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, IOrspSubmitCallback paramIOrspSubmitCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeByteArray(paramArrayOfByte1);
          localParcel1.writeByteArray(paramArrayOfByte2);
          IBinder localIBinder = null;
          if (paramIOrspSubmitCallback != null)
            localIBinder = paramIOrspSubmitCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          // Code 7 matches the submitData case.
          this.remote.transact(7, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final int submitDataWithIds(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, String paramString1, String paramString2, IOrspSubmitCallback paramIOrspSubmitCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeByteArray(paramArrayOfByte1);
          localParcel1.writeByteArray(paramArrayOfByte2);
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          IBinder localIBinder = null;
          if (paramIOrspSubmitCallback != null)
            localIBinder = paramIOrspSubmitCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          // Code 6 matches the submitDataWithIds case.
          this.remote.transact(6, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final int submitNrs(long paramLong, String paramString, int paramInt, boolean paramBoolean, IOrspNrsCallback paramIOrspNrsCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeLong(paramLong);
          localParcel1.writeString(paramString);
          localParcel1.writeInt(paramInt);
          // The boolean is written as 1 or 0 to match the nonzero test in onTransact case 4.
          localParcel1.writeInt(paramBoolean ? 1 : 0);
          IBinder localIBinder = null;
          if (paramIOrspNrsCallback != null)
            localIBinder = paramIOrspNrsCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          this.remote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int j = localParcel2.readInt();
          return j;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public final int submitRequest(String paramString, IOrspSubmitCallback paramIOrspSubmitCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.telteno.spapi.IOrsp");
          localParcel1.writeString(paramString);
          IBinder localIBinder = null;
          if (paramIOrspSubmitCallback != null)
            localIBinder = paramIOrspSubmitCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          // Code 8 matches the submitRequest case.
          this.remote.transact(8, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}

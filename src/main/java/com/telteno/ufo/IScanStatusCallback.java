/*
 * Defines a one-way Binder callback through which scan progress, state changes, per-file results,
 * found infections and infection counts are reported, each tagged with a job id. Stub is the
 * receiving side: onTransact checks the interface token, reads the arguments for transaction codes
 * 1 to 7 in a fixed order and calls the matching method. Proxy is the sending side: it writes the
 * token and the same arguments in the same order and sends them with FLAG_ONEWAY, so no reply
 * parcel is used. Codes and argument order must be kept in step on both sides.
 */
package com.telteno.ufo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Used for passing information about an ongoing or ended scan.
 */
public interface IScanStatusCallback extends IInterface
{
  public void onProgress(int percent, long job) throws RemoteException;

  public void onStateChanged(int state, long job) throws RemoteException;
  
  public void onFileResult(String path, int result, long job) throws RemoteException;

  public void onFileScanned(String path, int result, long job) throws RemoteException;
    
  /**
   * Travels as code 5; a null infection is sent as a 0 flag with no Infection body, and the
   * receiver gets null.
   */
  public void onInfectionFound(Infection infection, long job) throws RemoteException;

  public void onFileStarted(String path, long job) throws RemoteException;

  public void onCountUpdated(int infections, int pua, long job) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IScanStatusCallback
  {
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface hand
      // same-process callers the Stub itself.
      this.attachInterface(this, "com.telteno.ufo.IScanStatusCallback");
    }
    
    /**
     * Casts a binder into a local or proxy object.
     */
    public static IScanStatusCallback asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      
      // A local binder yields the Stub directly, so no parcel is built; only a remote binder is
      // wrapped in a Proxy below.
      IInterface i = binder.queryLocalInterface("com.telteno.ufo.IScanStatusCallback");
      if (i != null && i instanceof IScanStatusCallback)
        return (IScanStatusCallback)i;
      
      return new IScanStatusCallback.Stub.Proxy(binder);
    }
    
    @Override
    public IBinder asBinder()
    {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
      // Answers the descriptor query; this is the only case that writes to reply, because every
      // other call arrives one-way.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.telteno.ufo.IScanStatusCallback");
        return true;
      case 1:
        // Rejects a parcel whose leading token differs from the one Proxy writes with
        // writeInterfaceToken.
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");

        int percent = data.readInt();
        // Reads must match the writer's order, int then long; swapping them would misread the
        // parcel bytes.
        long job = data.readLong();
        
        onProgress(percent, job);
        return true;
      case 2:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");

        int state = data.readInt();
        job = data.readLong();
        
        onStateChanged(state, job);
        return true;
      case 3:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
        
        String path = data.readString();
        int result = data.readInt();
        job = data.readLong();
        
        onFileResult(path, result, job);
        return true;
      case 4:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
        
        path = data.readString();
        job = data.readLong();
        
        onFileStarted(path, job);
        return true;
      case 5:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
        
        Infection inf;
        // The int flag written by Proxy.onInfectionFound says whether an Infection body follows: 1
        // means read one, 0 means null.
        if (0 != data.readInt())
          inf = Infection.CREATOR.createFromParcel(data);
        else
          inf = null;
        // The job id comes after the optional Infection body, so Infection's reading order must
        // match its writeToParcel.
        job = data.readLong();
        
        onInfectionFound(inf, job);
        
        return true;
      case 6:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
        
        path = data.readString();
        result = data.readInt();
        job = data.readLong();
        
        // Same arguments as code 3, but the receiver tells the two apart only by the code, which
        // calls a different method.
        onFileScanned(path, result, job);
        return true;
      case 7:
        data.enforceInterface("com.telteno.ufo.IScanStatusCallback");
        
        int infections = data.readInt();
        int pua = data.readInt();
        job = data.readLong();
        
        onCountUpdated(infections, pua, job);
        
        return true;
      default:
        // Codes outside 1 to 7 are left to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
      }
    }
    
    static class Proxy implements IScanStatusCallback
    {
      /**
       * Binder of the callback owner; asBinder returns it, so a proxy and its Stub report the same
       * binder identity.
       */
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final void onProgress(int percent, long job) throws RemoteException
      {
        // The pooled parcel is returned in finally, even when transact throws.
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          data.writeInt(percent);
          data.writeLong(job);

          // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so exceptions
          // raised while it handles the call are not passed back.
          remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      @Override
      public final void onStateChanged(int state, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          data.writeInt(state);
          data.writeLong(job);

          remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      @Override
      public final void onFileResult(String path, int result, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          data.writeString(path);
          data.writeInt(result);
          data.writeLong(job);

          remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    
      @Override
      public final void onFileStarted(String path, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          data.writeString(path);
          data.writeLong(job);

          remote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      @Override
      public final void onInfectionFound(Infection inf, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        
        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          
          // Writes the presence flag before the body, mirroring the read in case 5.
          if (inf != null)
          {
            data.writeInt(1);
            inf.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          data.writeLong(job);

          remote.transact(5, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      @Override
      public final void onFileScanned(String path, int result, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          data.writeString(path);
          data.writeInt(result);
          data.writeLong(job);

          remote.transact(6, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
      
      @Override
      public final void onCountUpdated(int infections, int pua, long job) throws RemoteException
      {
        Parcel data = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanStatusCallback");
          // Both counts are ints, so swapping the write order here or the read order in case 7
          // would silently exchange infections and pua.
          data.writeInt(infections);
          data.writeInt(pua);
          data.writeLong(job);

          remote.transact(7, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}

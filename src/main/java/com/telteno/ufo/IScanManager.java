package com.telteno.ufo;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Binder interface of the scan service (UltralightService), implemented by ScanManagerImpl.
 */
public interface IScanManager extends IInterface
{
  public boolean scanPaths(ArrayList files) throws RemoteException;

  public boolean removePaths(ArrayList files) throws RemoteException;

  public long getFileTimestamp(String file) throws RemoteException;

  public long getFileChecksum(String file, boolean virtual) throws RemoteException;

  public long getDatabaseVersion() throws RemoteException;

  public long getUpdateInterval(boolean forceUpdate) throws RemoteException;

  public long getRemainingTime(boolean campaignInterval) throws RemoteException;

  public ScannerModuleInfo getModuleInfo() throws RemoteException;

  public void setScanInterval(long interval) throws RemoteException;

  public boolean registerScanCallback(IScanStatusCallback callback) throws RemoteException;

  public void unregisterScanCallback(IScanStatusCallback callback) throws RemoteException;

  public boolean setPathEnabled(String path, boolean excluded) throws RemoteException;

  public boolean isPathExcluded(String path) throws RemoteException;

  public void setScanDelay(long filesAtOnce, boolean simpleFilter) throws RemoteException;

  public boolean deleteFile(String skeletonPath) throws RemoteException;

  public boolean addFileMapping(String username, String password) throws RemoteException;

  public void stopScanning() throws RemoteException;

  public void startScanFromIntent(Intent launchIntent) throws RemoteException;

  public boolean registerDeleteCallback(IDeleteStatusCallback callback) throws RemoteException;

  public void unregisterDeleteCallback(IDeleteStatusCallback callback) throws RemoteException;

  public boolean isModuleEnabled(int id) throws RemoteException;

  public boolean registerLogger(ILogger logger) throws RemoteException;

  public static abstract class Stub extends Binder implements IScanManager
  {
    public Stub()
    {
      this.attachInterface(this, "com.telteno.ufo.IScanManager");
    }

    /**
     * Casts a binder into a local or proxy object.
     */
    public static IScanManager asInterface(IBinder binder)
    {
      if (binder == null)
        return null;

      IInterface i = binder.queryLocalInterface("com.telteno.ufo.IScanManager");
      if (i != null && i instanceof IScanManager)
        return (IScanManager)i;

      return new IScanManager.Stub.Proxy(binder);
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
      case INTERFACE_TRANSACTION:
        reply.writeString("com.telteno.ufo.IScanManager");
        return true;
      case 1:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        ArrayList files = data.readArrayList(getClass().getClassLoader());
        boolean result = scanPaths(files);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 2:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        ArrayList files = data.readArrayList(getClass().getClassLoader());
        boolean result = removePaths(files);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 3:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String file = data.readString();
        long result = getFileTimestamp(file);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 4:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String file = data.readString();
        boolean virtual = data.readInt() != 0;
        long result = getFileChecksum(file, virtual);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 5:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        long result = getDatabaseVersion();
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 6:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        boolean forceUpdate = data.readInt() != 0;
        long result = getUpdateInterval(forceUpdate);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 7:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        boolean campaignInterval = data.readInt() != 0;
        long result = getRemainingTime(campaignInterval);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case 8:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        ScannerModuleInfo result = getModuleInfo();
        reply.writeNoException();
        if (result != null)
        {
          reply.writeInt(1);
          result.writeToParcel(reply, 0);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      case 9:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        long interval = data.readLong();
        setScanInterval(interval);
        reply.writeNoException();
        return true;
      }
      case 10:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        IScanStatusCallback callback = IScanStatusCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = registerScanCallback(callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 11:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        IScanStatusCallback callback = IScanStatusCallback.Stub.asInterface(data.readStrongBinder());
        unregisterScanCallback(callback);
        reply.writeNoException();
        return true;
      }
      case 12:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String path = data.readString();
        boolean excluded = data.readInt() != 0;
        boolean result = setPathEnabled(path, excluded);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 13:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String path = data.readString();
        boolean result = isPathExcluded(path);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 14:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        long filesAtOnce = data.readLong();
        boolean simpleFilter = data.readInt() != 0;
        setScanDelay(filesAtOnce, simpleFilter);
        reply.writeNoException();
        return true;
      }
      case 15:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String skeletonPath = data.readString();
        boolean result = deleteFile(skeletonPath);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 16:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        String username = data.readString();
        String password = data.readString();
        boolean result = addFileMapping(username, password);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 17:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        stopScanning();
        reply.writeNoException();
        return true;
      }
      case 18:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        Intent launchIntent = 0 != data.readInt() ? Intent.CREATOR.createFromParcel(data) : null;
        startScanFromIntent(launchIntent);
        reply.writeNoException();
        return true;
      }
      case 19:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        IDeleteStatusCallback callback = IDeleteStatusCallback.Stub.asInterface(data.readStrongBinder());
        boolean result = registerDeleteCallback(callback);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 20:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        IDeleteStatusCallback callback = IDeleteStatusCallback.Stub.asInterface(data.readStrongBinder());
        unregisterDeleteCallback(callback);
        reply.writeNoException();
        return true;
      }
      case 21:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        int id = data.readInt();
        boolean result = isModuleEnabled(id);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case 22:
      {
        data.enforceInterface("com.telteno.ufo.IScanManager");
        ILogger logger = ILogger.Stub.asInterface(data.readStrongBinder());
        boolean result = registerLogger(logger);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    static class Proxy implements IScanManager
    {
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
      public final boolean scanPaths(ArrayList files) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeList(files);

          remote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean removePaths(ArrayList files) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeList(files);

          remote.transact(2, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final long getFileTimestamp(String file) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(file);

          remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final long getFileChecksum(String file, boolean virtual) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(file);
          data.writeInt(virtual ? 1 : 0);

          remote.transact(4, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final long getDatabaseVersion() throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");

          remote.transact(5, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final long getUpdateInterval(boolean forceUpdate) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeInt(forceUpdate ? 1 : 0);

          remote.transact(6, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final long getRemainingTime(boolean campaignInterval) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeInt(campaignInterval ? 1 : 0);

          remote.transact(7, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final ScannerModuleInfo getModuleInfo() throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");

          remote.transact(8, data, reply, 0);
          reply.readException();
          return 0 != reply.readInt() ? ScannerModuleInfo.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void setScanInterval(long interval) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeLong(interval);

          remote.transact(9, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean registerScanCallback(IScanStatusCallback callback) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);

          remote.transact(10, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void unregisterScanCallback(IScanStatusCallback callback) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);

          remote.transact(11, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean setPathEnabled(String path, boolean excluded) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(path);
          data.writeInt(excluded ? 1 : 0);

          remote.transact(12, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean isPathExcluded(String path) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(path);

          remote.transact(13, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void setScanDelay(long filesAtOnce, boolean simpleFilter) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeLong(filesAtOnce);
          data.writeInt(simpleFilter ? 1 : 0);

          remote.transact(14, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean deleteFile(String skeletonPath) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(skeletonPath);

          remote.transact(15, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean addFileMapping(String username, String password) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeString(username);
          data.writeString(password);

          remote.transact(16, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void stopScanning() throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");

          remote.transact(17, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void startScanFromIntent(Intent launchIntent) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          if (launchIntent != null)
          {
            data.writeInt(1);
            launchIntent.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }

          remote.transact(18, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean registerDeleteCallback(IDeleteStatusCallback callback) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);

          remote.transact(19, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void unregisterDeleteCallback(IDeleteStatusCallback callback) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);

          remote.transact(20, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean isModuleEnabled(int id) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeInt(id);

          remote.transact(21, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean registerLogger(ILogger logger) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
          data.writeInterfaceToken("com.telteno.ufo.IScanManager");
          data.writeStrongBinder(logger != null ? logger.asBinder() : null);

          remote.transact(22, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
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

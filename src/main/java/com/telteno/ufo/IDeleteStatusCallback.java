/*
 * Delivers deletion progress to a listener, possibly in another process, over Binder. The
 * receiving side extends Stub, and senders call asInterface to get either that local object or a
 * Proxy. Proxy packs each call into a Parcel that starts with the descriptor and sends it one-way
 * with transaction code 1, 2 or 3. Stub.onTransact checks the descriptor, reads the arguments back
 * in the same order and calls the matching method.
 */
package com.telteno.ufo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for reporting the status of a deletion to listeners.
 */
public abstract interface IDeleteStatusCallback extends IInterface {
	public static abstract class Stub extends Binder implements IDeleteStatusCallback {		
		public Stub() {
			// Registering the descriptor lets queryLocalInterface in asInterface return this
			// object itself when sender and receiver share a process.
			this.attachInterface(this, "com.telteno.ufo.IDeleteStatusCallback");
		}

		public static IDeleteStatusCallback asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iInterface 
				= binder.queryLocalInterface("com.telteno.ufo.IDeleteStatusCallback");
			// A local object is used directly with no parceling; any other binder, such as one
			// from another process, is wrapped in a Proxy.
			if (iInterface != null && iInterface instanceof IDeleteStatusCallback) 
				return (IDeleteStatusCallback) iInterface;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
		throws RemoteException {
			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.telteno.ufo.IDeleteStatusCallback");
				return true;
			// Codes 1 to 3 must match the codes Proxy passes to transact. Reply is never written
			// because every Proxy call is one-way.
			case 1:
				data.enforceInterface("com.telteno.ufo.IDeleteStatusCallback");
				onDeleteResult(data.readInt());
				return true;
			case 2:
				data.enforceInterface("com.telteno.ufo.IDeleteStatusCallback");
				// The path is read before the result because Proxy writes them in that order.
				onFileDeleted(data.readString(), data.readInt());
				return true;
			case 3:
				data.enforceInterface("com.telteno.ufo.IDeleteStatusCallback");
				onDeleteFinished();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
		
		static class Proxy implements IDeleteStatusCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void onDeleteResult(int result) 
			throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.telteno.ufo.IDeleteStatusCallback");
					parcel.writeInt(result);
					// With FLAG_ONEWAY and a null reply, transact returns without waiting for the
					// receiver to run onDeleteResult.
					remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws.
					parcel.recycle();
				}
			}
			
			@Override
			public final void onFileDeleted(String file, int result) 
			throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.telteno.ufo.IDeleteStatusCallback");
					parcel.writeString(file);
					parcel.writeInt(result);
					remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
			
			@Override
			public final void onDeleteFinished()
			throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.telteno.ufo.IDeleteStatusCallback");
					remote.transact(3, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}
	}
	
	/**
	 * Called with the result of a delete.
	 * @param result Result of the deletion.
	 */
	void onDeleteResult(int result) throws RemoteException;
		
	/**
	 * Called when a file is deleted.
	 * @param file Path of the file.
	 * @param result Result of the deletion.
	 */
	void onFileDeleted(String file, int result) throws RemoteException;
	
	/**
	 * Called when a delete has been finished.
	 */
	void onDeleteFinished() throws RemoteException;
}

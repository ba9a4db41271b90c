/*
 * Binder IPC contract that reports the completion of a submission identified by an int handle,
 * with the same Stub and Proxy split as the reputation callback. Proxy writes the interface token
 * and then the handle, and Stub checks the token and then reads the handle in that same order. The
 * call is one-way, so no reply parcel is filled.
 */
package com.telteno.spapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOrspSubmitCallback extends IInterface {

	public void SubmitResponseReceived(int handle) throws RemoteException;

	static abstract class Stub extends Binder implements IOrspSubmitCallback {

		private static final String DESCRIPTOR = "com.telteno.spapi.IOrspSubmitCallback";

		static final int TRANSACTION_SubmitResponseReceived = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Same-process binders are returned directly, remote ones get a Proxy, and null stays
		 * null.
		 */
		public static IOrspSubmitCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IOrspSubmitCallback) {
				return (IOrspSubmitCallback) iface;
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_SubmitResponseReceived: {
					// enforceInterface throws SecurityException if the parcel's token isn't this
					// descriptor, so the handle is never read from a foreign parcel.
					data.enforceInterface(DESCRIPTOR);
					this.SubmitResponseReceived(data.readInt());
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements IOrspSubmitCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void SubmitResponseReceived(int handle) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(handle);
					mRemote.transact(Stub.TRANSACTION_SubmitResponseReceived, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
		}
	}
}

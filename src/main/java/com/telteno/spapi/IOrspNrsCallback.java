/*
 * Binder IPC contract that delivers a URL reputation result back to a client: Stub unpacks the
 * call on the receiving side and Proxy packs it on the sending side. Both sides must use the same
 * parcel layout. That layout is the interface token, then an int marker (1 followed by the tuple's
 * fields, or 0 for a null tuple), then the string array. The call is one-way, so the sender never
 * waits for a reply or reads one.
 */
package com.telteno.spapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOrspNrsCallback extends IInterface {

	public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] args) throws RemoteException;

	static abstract class Stub extends Binder implements IOrspNrsCallback {

		private static final String DESCRIPTOR = "com.telteno.spapi.IOrspNrsCallback";

		static final int TRANSACTION_QueryNrsResponseReceived = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * In-process binders are returned as they are, so local calls skip parceling; remote
		 * binders are wrapped in a Proxy, and null stays null.
		 */
		public static IOrspNrsCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IOrspNrsCallback) {
				return (IOrspNrsCallback) iface;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_QueryNrsResponseReceived: {
					data.enforceInterface(DESCRIPTOR);
					// The marker must be read before the array because Proxy writes them in that
					// order; a 0 marker gives the callee a null tuple.
					this.QueryNrsResponseReceived(0 == data.readInt() ? null : OrspNrsTuple.CREATOR.createFromParcel(data),
							data.createStringArray());
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements IOrspNrsCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] args) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (tuple != null) {
						data.writeInt(1);
						tuple.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeStringArray(args);
					// FLAG_ONEWAY makes transact return without waiting, so reply is null and a
					// slow callee cannot block the sender.
					mRemote.transact(Stub.TRANSACTION_QueryNrsResponseReceived, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
		}
	}
}

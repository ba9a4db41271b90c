/*
 * A binder interface with a single one-way call, onFinished, that carries an int result to a
 * client. Stub is the receiving side and decodes transaction 1 into onFinished. Proxy is the
 * sending side: it writes the descriptor token and the int, then transacts.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtUpdateCallback extends IInterface {
	public void onFinished(int result) throws RemoteException;

	public static abstract class Stub extends Binder implements IExtUpdateCallback {
		public Stub() {
			this.attachInterface(this, "com.telteno.ms.updater.IExtUpdateCallback");
		}

		/**
		 * Returns the local object when the binder lives in this process, so calls skip parceling.
		 * Otherwise the binder is wrapped in a Proxy. A null binder yields null.
		 */
		public static IExtUpdateCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface("com.telteno.ms.updater.IExtUpdateCallback");
			if (iin != null && iin instanceof IExtUpdateCallback) {
				return ((IExtUpdateCallback) iin);
			}

			return (new IExtUpdateCallback.Stub.Proxy(obj));
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.telteno.ms.updater.IExtUpdateCallback");
				return true;
			case 1:
				// Parcels whose interface token does not match the descriptor are rejected before
				// the argument is read.
				data.enforceInterface("com.telteno.ms.updater.IExtUpdateCallback");
				int _arg0;
				_arg0 = data.readInt();
				this.onFinished(_arg0);
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		static class Proxy implements IExtUpdateCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public final void onFinished(int result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.telteno.ms.updater.IExtUpdateCallback");
					_data.writeInt(result);
					// FLAG_ONEWAY makes the call return without waiting for the receiver, so no
					// reply parcel is needed.
					remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}

}

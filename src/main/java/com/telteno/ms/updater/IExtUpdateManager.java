/*
 * A binder interface for registering an IExtUpdateCallback. Its Stub decodes transaction 1 into
 * register and is implemented by the binder that ExtUpdateService returns from onBind.
 */
package com.telteno.ms.updater;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtUpdateManager extends IInterface {
	public void register(IExtUpdateCallback callback);

	public static abstract class Stub extends Binder implements IExtUpdateManager {
		public Stub() {
			this.attachInterface(this, "com.telteno.ms.updater.IExtUpdateManager");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("com.telteno.ms.updater.IExtUpdateManager");
				return true;
			case 1:
				data.enforceInterface("com.telteno.ms.updater.IExtUpdateManager");
				IExtUpdateCallback _arg0;
				// The callback arrives as a strong binder and becomes a local object or a proxy. A
				// null binder reaches register as null.
				_arg0 = IExtUpdateCallback.Stub.asInterface(data.readStrongBinder());
				this.register(_arg0);
				return true;
			}

			return super.onTransact(code, data, reply, flags);
		}
	}

}
